package app.transcode;

import java.util.Map;
import java.util.Set;

import app.collections.ArrayOpsKt;
import app.collections.EmptyMap;

import text.StringNumbers;

public abstract class ParamParser {
    public static final Set chromaFormats = ArrayOpsKt.toSet((Object[]) (new String[]{"420jpeg", "420"}));

    /**
     * Accepts only integers above zero. Unparsable text and values like 0 or -3 throw
     * INPUT_FORMAT; "12" returns 12.
     */
    public static int parsePositiveInt(String value, String label) throws EncodeException {
        Integer parsed;
        {
            parsed = StringNumbers.parseIntOrNull(value);
            Map emptyMap = EmptyMap.INSTANCE;
            {
                if (parsed == null) {
                    throw new EncodeException(ErrorCode.INPUT_FORMAT, "malformed " + label + " value: '" + value + "'", emptyMap);
                }

                int intValue = parsed.intValue();
                if (intValue > 0) {
                    return intValue;
                }
                throw new EncodeException(ErrorCode.INPUT_FORMAT, label + " must be positive, got " + intValue, emptyMap);
            }
        }
    }
}
