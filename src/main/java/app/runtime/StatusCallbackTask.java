/*
 * Deferred fixed reply to a Flutter method call, chosen by label: 0, 1 and 9 succeed with true, 2
 * and 3 send a CANCELED error, 5, 8 and any unlisted label send self_test_failed, and 6 and 7 send
 * their own errors.
 */
package app.runtime;

import io.flutter.plugin.common.MethodChannel;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class StatusCallbackTask implements Function0 {
	public final int label;
	public final MethodChannel.Result result;

	public StatusCallbackTask(MethodChannel.Result methodResult, int i) {
		this.label = i;
		this.result = methodResult;
	}

	@Override
	public final Object invoke() {
		switch(this.label){
			case 0:
				this.result.success(Boolean.TRUE);
				break;
			case 1:
				this.result.success(Boolean.TRUE);
				break;
			case 2:
				this.result.error("CANCELED", null, null);
				break;
			case 3:
				this.result.error("CANCELED", null, null);
				break;
			case 4:
				// Label 4 reports failure through success with the string "failed", not through
				// error, so the caller receives a normal result it must inspect.
				this.result.success("failed");
				break;
			case 5:
				this.result.error("self_test_failed", "The service check failed.", null);
				break;
			case 6:
				this.result.error("self_test_cancelled", "The service check was cancelled.", null);
				break;
			case 7:
				this.result.error("helper_unhealthy", "The service is no longer healthy.", null);
				break;
			case 8:
				this.result.error("self_test_failed", "The service check failed.", null);
				break;
			case 9:
				this.result.success(Boolean.TRUE);
				break;
			default:
				this.result.error("self_test_failed", "The service check failed.", null);
		}
		return Unit.INSTANCE;
	}
}
