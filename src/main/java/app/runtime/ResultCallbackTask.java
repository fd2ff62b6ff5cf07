/*
 * Deferred reply to a Flutter method call whose label picks the reply shape: 0 sends an
 * INSTALL_ERROR error carrying the message, 1 sends a status map, and every other label sends the
 * message as a plain success.
 */
package app.runtime;

import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;

public final class ResultCallbackTask implements Function0 {
	public final int label;
	public final String message;
	public final MethodChannel.Result result;

	public ResultCallbackTask(MethodChannel.Result methodResult, String str, int i) {
		this.label = i;
		this.result = methodResult;
		this.message = str;
	}

	/**
	 * Fixes label to 1, the status-map reply.
	 */
	public ResultCallbackTask(String str, MethodChannel.Result methodResult) {
		this.label = 1;
		this.message = str;
		this.result = methodResult;
	}

	@Override
	public final Object invoke() {
		switch(this.label){
			case 0:
				this.result.error("INSTALL_ERROR", this.message, null);
				break;
			case 1:
				String str = this.message;
				MethodChannel.Result methodResult = this.result;
				// A null message means success: null gives {ok: true}, while "disk full" gives
				// {ok: false, reason: "disk full"}.
				if (str == null) {
					methodResult.success(MapsKt.mapOf(new Pair("ok", Boolean.TRUE)));
				} else {
					methodResult.success(MapsKt.mapOf(new Pair[]{new Pair("ok", Boolean.FALSE), new Pair("reason", str)}));
				}
				return Unit.INSTANCE;
			case 2:
				this.result.success(this.message);
				break;
			default:
				this.result.success(this.message);
		}
		return Unit.INSTANCE;
	}
}
