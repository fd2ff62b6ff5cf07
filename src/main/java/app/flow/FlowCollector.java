package app.flow;

import kotlin.jvm.functions.Function2;

public interface FlowCollector {
	/**
	 * collect takes a two-argument action and the caller's continuation as completion.
	 */
	Object collect(Function2 action, L6.h_2 completion);

	b7.d getContext();
}
