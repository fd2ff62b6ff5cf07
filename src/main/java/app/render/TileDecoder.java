/*
 * Decodes run-length data over a four-colour palette into a pixel array, one interlaced field at a
 * time. Rows are filled every other line, starting from row 0 or row 1.
 */
package app.render;

import androidx.media3.common.util.ParsableBitArray;

import android.graphics.Rect;

import java.util.Arrays;

/**
 * 像素解码器 - 将 2 位调色板游程编码解码为像素数据
 */
public final class TileDecoder {

    /**
     * Scaling a 4-bit alpha by 17 spans the full byte, since 15 × 17 = 255 and 0 stays 0.
     */
    private static final int ALPHA_SCALE = 17; // 用于将 4 位 alpha 扩展到 8 位

    public boolean flipped;
    public boolean hasAlpha;
    public int[] pixels;
    public int width;
    public int height;
    public Rect bounds;
    public final int[] palette = new int[4];

    public int prevCode = -1;
    public int prevRun = -1;

    public static int safeIndex(int index, int[] buf) {
        return (index >= 0 && index < buf.length) ? buf[index] : buf[0];
    }

    public static int withAlpha(int color, int alpha) {
        return (color & 0xFFFFFF) | (ALPHA_SCALE * alpha) << 24;
    }

    /**
     * 使用 RLE (游程编码) 解码，每次隔行写入
     */
    public final void decodeRuns(ParsableBitArray reader, boolean flip, Rect plot, int[] pixels) {
        int w = plot.width();
        int h = plot.height();
        // When flip is true decoding starts on row 0, otherwise on row 1, and each row then
        // advances by two.
        int parity = flip ? 0 : 1;
        int x = 0;
        int y = parity;
        int idx = parity * w;

        while (true) {
            int code = 0;
            int repeat = 1;
            int colorIndex;
            int len;

            while (true) {
                // Codes grow one nibble at a time, up to three. Nibble 0x7 gives colour 3 and
                // length 1. Nibbles 0x2, 0x5 give code 37, so colour 1 and length 9. Nibbles 0, 0,
                // 2 give code 2, which is below 4, so colour 2 fills the rest of the row.
                if (code >= repeat || repeat > 64) {
                    colorIndex = code & 3;
                    len = code < 4 ? w : code >> 2;
                    break;
                }
                // A partial code is dropped when fewer than 4 bits remain, and decoding stops.
                if (reader.bitsLeft() < 4) {
                    // 数据不足：本次不写入像素
                    colorIndex = -1;
                    len = 0;
                    break;
                }
                code = code << 4 | reader.readBits(4);
                repeat <<= 2;
            }

            if (colorIndex < 0) {
                break;
            }

            // The run is clamped so it never spills past the end of the row.
            len = Math.min(len, w - x);

            if (len > 0) {
                int color = palette[colorIndex];
                Arrays.fill(pixels, idx, idx + len, color);
                x += len;
                idx += len;
            }

            // At the end of a row the decoder skips the other field's row and byte-aligns the
            // reader, so every row starts on a byte boundary.
            if (x >= w) {
                x = 0;
                y += 2;
                if (y >= h) {
                    break;
                }
                idx = y * w;
                reader.byteAlign();
            }
        }
    }
}
