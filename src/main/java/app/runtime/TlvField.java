/*
 * Immutable parse result for one tag-length-value field, holding its tag, the start and end
 * offsets of its value, and the offset where the next field begins, with value equality over all
 * four.
 */
package app.runtime;

public final class TlvField {
   public final int tag;
   public final int valueStart;
   public final int valueEnd;
   public final int next;

   public TlvField(int tag, int valueStart, int valueEnd, int next) {
      this.tag = tag;
      this.valueStart = valueStart;
      this.valueEnd = valueEnd;
      this.next = next;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof TlvField)) {
         return false;
      } else {
         TlvField field = (TlvField)other;
         // Fields are compared in declaration order, and the method returns at the first mismatch.
         if (this.tag != field.tag) {
            return false;
         } else if (this.valueStart != field.valueStart) {
            return false;
         } else if (this.valueEnd != field.valueEnd) {
            return false;
         } else {
            return this.next == field.next;
         }
      }
   }

   @Override
   public final int hashCode() {
      int tagHash = Integer.hashCode(this.tag);
      int start = this.valueStart;
      int end = this.valueEnd;
      // Folds tag, valueStart, valueEnd and next with multiplier 31; for example, tag 1, start 2,
      // end 5 and next 5 give ((1*31+2)*31+5)*31+5 = 31873.
      return Integer.hashCode(this.next) + ((tagHash * 31 + start) * 31 + end) * 31;
   }

   @Override
   public final String toString() {
      int tag = this.tag;
      int start = this.valueStart;
      int end = this.valueEnd;
      return "Tlv(tag=" + tag + ", valueStart=" + start + ", valueEnd=" + end + ", next=" + this.next + ")";
   }
}
