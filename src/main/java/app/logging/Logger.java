/*
 * Logging contract that takes a tag and a message on every call; the success level also takes a
 * detail string.
 */
package app.logging;

public interface Logger {
   void error(String tag, String message);

   void info(String tag, String message);

   void success(String tag, String message, String detail);

   void warn(String tag, String message);
}
