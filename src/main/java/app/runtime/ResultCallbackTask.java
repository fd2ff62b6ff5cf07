package app.runtime;

public final class ResultCallbackTask implements S6.a_2 {
	public final int label;
	public final String message;
	public final s6.o_2 result;

	public ResultCallbackTask(s6.o_2 methodResult, String str, int i) {
		this.label = i;
		this.result = methodResult;
		this.message = str;
	}

	/**
	 * Fixes label 1, the reply that maps a null message to ok true and any other message to ok
	 * false with a reason.
	 */
	public ResultCallbackTask(String str, s6.o_2 methodResult) {
		this.label = 1;
		this.message = str;
		this.result = methodResult;
	}

	@Override
	public final Object invoke() {
		switch(this.label){
			case 0:
				this.result.b("INSTALL_ERROR", this.message, null);
				break;
			case 1:
				String str = this.message;
				s6.o_2 methodResult = this.result;
				if (str == null) {
					methodResult.c(G6.v_2.n0(new F6.d("ok", Boolean.TRUE)));
				} else {
					methodResult.c(G6.v_2.o0(new F6.d[]{new F6.d("ok", Boolean.FALSE), new F6.d("reason", str)}));
				}
				return F6.i_2.a;
			case 2:
				// Labels 2 and up send the message unchanged.
				this.result.c(this.message);
				break;
			default:
				this.result.c(this.message);
		}
		return F6.i_2.a;
	}
}
