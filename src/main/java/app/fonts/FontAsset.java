/*
 * Holder that pairs a font's raw bytes with the connection config and font source they came with.
 */
package app.fonts;

import connections.AcceptedConnection;
import fonts.FontSource;

import com.google.crypto.tink.shaded.protobuf.s0_2;

public final class FontAsset extends s0_2 {
   public byte[] bytes;
   public AcceptedConnection config;
   public FontSource source;

   public FontAsset() {
      super(0);
   }
}
