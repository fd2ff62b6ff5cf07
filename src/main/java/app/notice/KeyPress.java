/*
 * Value wrapper for one integer key code, an InputEvent equal to any other KeyPress with the same
 * code.
 */
package app.notice;

import app.common.HashUtils;

public final class KeyPress implements InputEvent {
   public final int keyCode;

   public KeyPress(int keyCode) {
      this.keyCode = keyCode;
   }

   /**
    * Equality and hashCode both depend on keyCode alone, so they agree.
    */
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof KeyPress)) {
         return false;
      } else {
         KeyPress press = (KeyPress)other;
         return this.keyCode == press.keyCode;
      }
   }

   public int hashCode() {
      return Integer.hashCode(this.keyCode);
   }

   public String toString() {
      // The text is built by HashUtils.wrapInt from the key code and the two given fragments.
      return HashUtils.wrapInt(this.keyCode, "Key(keyCode=", ")");
   }
}
