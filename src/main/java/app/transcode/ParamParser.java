/*
 * Parameter parsing helpers: a set of accepted chroma format names, and a check that turns text
 * into a positive int or throws INPUT_FORMAT.
 */
package app.transcode;

import java.util.Map;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;

import kotlin.text.StringsKt;

public abstract class ParamParser {
    /**
     * Accepted chroma format strings, exposed under two names that refer to the same Set.
     */
    public static final Set chromaFormats = ArraysKt.toSet((Object[]) (new String[]{"420jpeg", "420"}));
    public static final Set CHROMA_FORMATS = chromaFormats;

    public static int parsePositiveInt(String value, String label) throws EncodeException {
        Integer parsed;
        {
            // toIntOrNull returns null for non-digits, empty text and values outside int range, so
            // "3000000000" is reported as malformed rather than overflowing.
            parsed = StringsKt.toIntOrNull(value);
            Map emptyMap = MapsKt.emptyMap();
            {
                if (parsed == null) {
                    throw new EncodeException(ErrorCode.INPUT_FORMAT, "malformed " + label + " value: '" + value + "'", emptyMap);
                }

                int intValue = parsed.intValue();
                // Zero and negative values fail: "0" parses to 0 and throws "<label> must be
                // positive, got 0".
                if (intValue > 0) {
                    return intValue;
                }
                throw new EncodeException(ErrorCode.INPUT_FORMAT, label + " must be positive, got " + intValue, emptyMap);
            }
        }
    }
}
