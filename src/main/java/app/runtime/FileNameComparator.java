package app.runtime;

import app.device.AppUtils;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by their last name segment only; parent directories are ignored.
 */
public final class FileNameComparator implements Comparator {
   @Override
   public final int compare(Object first, Object second) {
      return AppUtils.compareNullable(((File)first).getName(), ((File)second).getName());
   }
}
