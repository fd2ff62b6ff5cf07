package app.flow;

public interface FlowCollector {
	/**
	 * collect takes a two-argument action and the caller's continuation as completion.
	 */
	Object collect(S6.p_2 action, L6.h_2 completion);

	b7.d getContext();
}
