/*
 * Read-only access to one x and y coordinate, implemented by SwipeGesture and TapGesture.
 */
package app.notice;

public interface Position {
   float getY();

   float getX();
}
