package app.runtime;

/**
 * Sends one fixed reply chosen by label; labels 0, 1 and 9 send Boolean.TRUE, and any label
 * outside 0 to 9 gets the same reply as 5 and 8.
 */
public final class StatusCallbackTask implements S6.a_2 {
	public final int label;
	public final s6.o_2 result;

	public StatusCallbackTask(s6.o_2 methodResult, int i) {
		this.label = i;
		this.result = methodResult;
	}

	@Override
	public final Object invoke() {
		switch(this.label){
			case 0:
				this.result.c(Boolean.TRUE);
				break;
			case 1:
				this.result.c(Boolean.TRUE);
				break;
			case 2:
				this.result.b("CANCELED", null, null);
				break;
			case 3:
				this.result.b("CANCELED", null, null);
				break;
			case 4:
				this.result.c("failed");
				break;
			case 5:
				this.result.b("self_test_failed", "The service check failed.", null);
				break;
			case 6:
				this.result.b("self_test_cancelled", "The service check was cancelled.", null);
				break;
			case 7:
				this.result.b("helper_unhealthy", "The service is no longer healthy.", null);
				break;
			case 8:
				this.result.b("self_test_failed", "The service check failed.", null);
				break;
			case 9:
				this.result.c(Boolean.TRUE);
				break;
			default:
				this.result.b("self_test_failed", "The service check failed.", null);
		}
		return F6.i_2.a;
	}
}
