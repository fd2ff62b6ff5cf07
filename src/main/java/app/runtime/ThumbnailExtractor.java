/*
 * Grabs the frame at time zero, scaled to the given width and height, using option 2,
 * MediaMetadataRetriever.OPTION_CLOSEST_SYNC.
 */
package app.runtime;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

public abstract class ThumbnailExtractor {
   public static Bitmap extractScaledFrame(MediaMetadataRetriever retriever, int thumbSize, int thumbSize2) {
      return retriever.getScaledFrameAtTime(0L, 2, thumbSize, thumbSize2);
   }
}
