/*
 * Delivers a prepared map as the success value of a channel result. Every index, 0 through 7 or
 * any other, does the same thing, so the index has no effect on the outcome. The map is passed on
 * as it is, and may be null.
 */
package app.bridge;

import kotlin.Unit;
import io.flutter.plugin.common.MethodChannel;
import kotlin.jvm.functions.Function0;

import java.util.Map;

public final class MapCallback implements Function0 {
    public final int index;
    public final MethodChannel.Result callback;
    public final Map payload;

    /**
     * Arguments come in the order result, map, index, which differs from the field order.
     */
    public MapCallback(MethodChannel.Result methodResult, Map map, int i) {
        this.index = i;
        this.callback = methodResult;
        this.payload = map;
    }

    @Override
    public final Object invoke() {
        switch (this.index) {
            case 0:
                this.callback.success(this.payload);
                break;
            case 1:
                this.callback.success(this.payload);
                break;
            case 2:
                this.callback.success(this.payload);
                break;
            case 3:
                this.callback.success(this.payload);
                break;
            case 4:
                this.callback.success(this.payload);
                break;
            case 5:
                this.callback.success(this.payload);
                break;
            case 6:
                this.callback.success(this.payload);
                break;
            default:
                // Whatever the index, success is called once per invoke and Unit is returned.
                this.callback.success(this.payload);
                break;
        }
        return Unit.INSTANCE;
    }
}
