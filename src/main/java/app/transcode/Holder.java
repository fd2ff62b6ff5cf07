/*
 * Empty final class with no fields or methods.
 */
package app.transcode;

public final class Holder {
}
