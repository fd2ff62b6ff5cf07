/*
 * Runs one of two per-connection loops, chosen by mode. One sends heartbeats and marks the host
 * degraded when acknowledgements go stale. The other reads frames from the connection's transport
 * and hands them to the host. Each loop ends once the connection is no longer the host's current
 * session. Each reports unexpected failures through failAndRecord with HELPER_UNAVAILABLE, while
 * VM errors and ThreadDeath propagate. Here the shared session, state and lastAckMillis are read
 * or changed only inside stateLock, and each condition is checked again under the lock before a
 * change, because another thread may act in between.
 */
package app.adb.transport;

import app.diagnostics2.DeviceDiagnostics;
import keva.protocol.Frame;
import keva.protocol.FrameCodec;
import keva.protocol.FrameType;
import app.adb.transport.HostState;

import java.io.InputStream;

import kotlin.Pair;

import org.json.JSONObject;

public final class ChannelTask implements Runnable {
    /**
     * 0 selects the heartbeat loop, and any other value selects the frame reader.
     */
    public final int mode;
    public final PhoneHost PhoneHost;
    public final HostConnection HostConnection;

    public ChannelTask(PhoneHost host, HostConnection channel, int i) {
        this.mode = i;
        this.PhoneHost = host;
        this.HostConnection = channel;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                heartbeatLoop();
                return;
            default:
                readLoop();
                return;
        }
    }

    private final void heartbeatLoop() {
        PhoneHost c = this.PhoneHost;
        HostConnection h = this.HostConnection;
        // Checked before every heartbeat, so the loop stops as soon as the host's timeSource
        // function returns false.
        while (((Boolean) c.timeSource.invoke()).booleanValue()) {
            boolean active;
            synchronized (c.stateLock) {
                active = c.session == h
                    && c.state == HostState.ACTIVE;
            }
            // Exits without sending once this connection is not the current session or the state
            // has left ACTIVE.
            if (active) {
                try {
                    c.send(h, FrameType.HEARTBEAT, new JSONObject(), null, null, null);
                    boolean stale;
                    synchronized (c.stateLock) {
                        // Stale means more than 20000 ms since the last acknowledgement. With
                        // lastAckMillis at 100000, a clock of 120000 is not stale, but 120001 is.
                        stale = ((Number) c.clock.invoke()).longValue() - c.lastAckMillis > 20000L;
                    }
                    if (stale) {
                        boolean degraded;
                        synchronized (c.stateLock) {
                            // Checked again, since the session or state may have changed since the
                            // first check. Once it is downgraded, the next pass sees DEGRADED and
                            // exits, so the diagnostic is logged at most once per run.
                            boolean was = c.session == h
                                && c.state == HostState.ACTIVE;
                            if (was) {
                                c.state = HostState.DEGRADED;
                                c.lastError = ErrorCode.HELPER_UNAVAILABLE;
                            }
                            degraded = was;
                        }
                        if (degraded) {
                            // Logged after the lock is released, so diagnostics never run while
                            // stateLock is held.
                            DeviceDiagnostics.log(
                                "CTL_HOST_ACK_STALE",
                                h.config.lastSeenMs,
                                new Pair[] {
                                    new Pair("ackTimeoutMs", Long.valueOf(20000L)),
                                    new Pair("heartbeatMs", Long.valueOf(5000L))});
                        }
                    }
                } catch (Throwable th) {
                    if (th instanceof VirtualMachineError || th instanceof ThreadDeath) {
                        throw rethrow(th);
                    }
                    // A failed send or stale check ends the heartbeat after recording the failure.
                    // No cause is passed on this path.
                    c.failAndRecord(h, ErrorCode.HELPER_UNAVAILABLE, null);
                    return;
                }
            } else {
                return;
            }
        }
    }

    private final void readLoop() {
        PhoneHost c = this.PhoneHost;
        HostConnection h = this.HostConnection;
        // With no transport, the reader returns at once and reports nothing.
        StreamChannel channel = h.transport;
        if (channel != null) {
            try {
                InputStream in = channel.getInput();
                while (true) {
                    Frame frame = FrameCodec.readFrame(in);
                    // Checked against the connection's own owner under that owner's lock before
                    // each dispatch. A frame read after the session was replaced is dropped, and
                    // the loop ends quietly.
                    PhoneHost owner = h.owner;
                    boolean isOwner;
                    synchronized (owner.stateLock) {
                        isOwner = owner.session == h;
                    }
                    if (isOwner) {
                        c.onFrame(h, frame);
                    } else {
                        return;
                    }
                }
            } catch (Throwable th) {
                if (th instanceof VirtualMachineError || th instanceof ThreadDeath) {
                    throw rethrow(th);
                }
                // Unlike the heartbeat path, the throwable is passed as the cause, so read and
                // dispatch errors reach failAndRecord.
                c.failAndRecord(h, ErrorCode.HELPER_UNAVAILABLE, th);
            }
        }
    }

    // Rethrows the throwable unchanged, checked exceptions included.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
