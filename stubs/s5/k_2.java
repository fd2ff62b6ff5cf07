package s5;

import com.google.crypto.tink.Key;
import com.google.crypto.tink.proto.KeyStatusType;
import com.google.crypto.tink.proto.OutputPrefixType;

/**
 * Stand-in for an entry of Tink's primitive set, which Tink does not publish: one key's primitives,
 * its output prefix (c), status, prefix type, key id, key type URL and parsed key, as
 * app.core.SessionState's primitive-set kind adds them.
 */
public final class k_2 {
    public final Object a;
    public final Object b;
    public final byte[] c;
    public final KeyStatusType d;
    public final OutputPrefixType e;
    public final int f;
    public final String g;
    public final Key h;

    public k_2(Object fullPrimitive, Object primitive, byte[] outputPrefix, KeyStatusType status,
            OutputPrefixType outputPrefixType, int keyId, String keyType, Key key) {
        this.a = fullPrimitive;
        this.b = primitive;
        this.c = outputPrefix;
        this.d = status;
        this.e = outputPrefixType;
        this.f = keyId;
        this.g = keyType;
        this.h = key;
    }
}
