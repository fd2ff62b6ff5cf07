package app.runtime;

import app.diagnostics.RawExitInfo;
import kotlin.comparisons.ComparisonsKt;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by their last name segment only; parent directories are ignored.
 * Kind 13 orders exit records oldest first; kind 14 orders exit-seen keys, which start with the
 * timestamp, newest first. Kind 15 orders a phone directory listing by name, kind 16 phone file
 * entries by modification time.
 */
public final class FileNameComparator implements Comparator {
   public final int kind;

   public FileNameComparator(int kind) {
      this.kind = kind;
   }

   @Override
   public final int compare(Object first, Object second) {
      switch (this.kind) {
         case 13:
            return ComparisonsKt.compareValues(((RawExitInfo)first).getTimestamp(), ((RawExitInfo)second).getTimestamp());
         case 14:
            return ComparisonsKt.compareValues((String)second, (String)first);
         case 15:
            return ComparisonsKt.compareValues(((adb.filesync.RemoteDent)first).getName(), ((adb.filesync.RemoteDent)second).getName());
         case 16:
            return ComparisonsKt.compareValues(((adb.filesync.PhoneFileEntry)first).getModifiedAt(), ((adb.filesync.PhoneFileEntry)second).getModifiedAt());
         default:
            return ComparisonsKt.compareValues(((File)first).getName(), ((File)second).getName());
      }
   }
}
