/*
 * Implements a Kotlin one-argument callback that takes a request id as a Long and stamps the
 * remaining time budget into a shared JSON payload. If a budget listener is set, it first records
 * the id in the connection's pending requests and notifies the listener. Then it writes the time
 * left until t0, measured by the host's clock, into the payload.
 */
package app.adb.transport;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kotlin callers see the result as Unit, since the callback is invoked only for its side effects.
 */
public final class BudgetUpdater implements Function1 {
    public final Function2 onBudgetMs;
    public final JSONObject payload;
    public final long t0;
    public final PhoneHost host;
    public final HostConnection conn;

    public BudgetUpdater(Function2 onBudgetMs, JSONObject payload, long t0, PhoneHost PhoneHost, HostConnection HostConnection) {
        this.onBudgetMs = onBudgetMs;
        this.payload = payload;
        this.t0 = t0;
        this.host = PhoneHost;
        this.conn = HostConnection;
    }

    @Override
    public Object invoke(Object obj) {
        Long l = (Long) obj;
        invoke(l);
        return Unit.INSTANCE;
    }

    private void invoke(Long l) {
        HostConnection HostConnection = this.conn;
        Function2 function2 = this.onBudgetMs;
        long j = this.t0;
        // With no listener, the id is not added to pendingRequests, but the payload still gets its
        // budget.
        if (function2 != null) {
            HostConnection.pendingRequests.add(l);
            function2.invoke(l, j);
        }
        // t0 acts as a deadline. With t0 10000 and a clock reading of 9200, the budget is 800.
        // With a clock reading of 10500 it would be -500, so it is raised to 1.
        long longValue = j - ((Number) this.host.clock.invoke()).longValue();
        if (longValue < 1) {
            longValue = 1;
        }
        try {
            this.payload.put("budgetMs", longValue);
        } catch (JSONException e) {
            // JSONException is checked, but invoke cannot declare it, so it is thrown on unchanged
            // and not wrapped.
            throw rethrow(e);
        }
    }

    // Rethrows the throwable unchanged, checked exceptions included.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
