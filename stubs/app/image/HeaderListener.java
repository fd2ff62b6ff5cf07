// Stand-in for the Flutter engine's image-header listener: decodes into software bitmaps, which the
// engine then copies.
package app.image;

import android.graphics.ImageDecoder;

public final class HeaderListener implements ImageDecoder.OnHeaderDecodedListener {
    public final Object owner;

    public HeaderListener(Object owner) {
        this.owner = owner;
    }

    @Override
    public void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
    }
}
