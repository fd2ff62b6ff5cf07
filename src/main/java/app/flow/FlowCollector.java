/*
 * Declares collecting with an action and completion lambda, plus access to the flow.
 */
package app.flow;

import coroutine.ArityLambda;
import kotlinx.coroutines.flow.Flow;
import kotlin.jvm.functions.Function2;

public interface FlowCollector {
	Object collect(Function2 action, ArityLambda completion);

	Flow getContext();
}
