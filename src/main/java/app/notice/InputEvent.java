/*
 * Method-less marker type shared by KeyPress, SwipeInput and TapInput.
 */
package app.notice;

public interface InputEvent {
}
