package app.galretec.dispatch;

import app.audio.AudioState;
import app.galretec.egress.EgressProxy;
import app.media.ValueTransform;
import app.runtime.SwitchCallback;
import app.runtime.InstallManager;
import app.transcode.EncodeException;
import app.transcode.EncodeSession;
import app.transcode.JobManager;
import app.transcode.MediaIpcServer;
import app.transcode.SocketConnection;
import io.flutter.plugin.common.MethodChannel;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import kotlin.jvm.internal.Ref;

/**
 * One Runnable for several small jobs, chosen by the kind fixed at construction. Each kind casts
 * its payloads to its own types, so a payload of the wrong type fails with ClassCastException.
 */
public final class TaskDispatcher implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public TaskDispatcher(int kind, Object first, Object second) {
        this(kind, first, second, null, null);
    }

    /** Takes kind last, as the egress relay passes it. */
    public TaskDispatcher(Object first, Object second, Object third, Object fourth, int kind) {
        this(kind, first, second, third, fourth);
    }

    /** Kind 2, the runtime's pack install, as InstallManager passes it. */
    public TaskDispatcher(InstallManager installManager, MethodChannel.Result result, String assetKey, List assetNames) {
        this(2, installManager, result, assetKey, assetNames);
    }

    private TaskDispatcher(int kind, Object first, Object second, Object third, Object fourth) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1:
                // App start: records the exit reasons the system kept, then shuts the start
                // executor down. The same job as SwitchCallback kind 1.
                new SwitchCallback(1, first, second).invoke();
                return;
            case 2:
                // Installs the named asset packs and answers the result from this thread.
                ((InstallManager) first).installPacks((MethodChannel.Result) second, (String) third, (List) fourth);
                return;
            case 3:
                // The media job thread: runs the session's job with the running flag and the error
                // captured when the thread was started.
                ((JobManager) first).runJob((EncodeSession) second, ((Ref.BooleanRef) third).element,
                        (EncodeException) ((Ref.ObjectRef) fourth).element);
                return;
            case 4: {
                Socket upstream = (Socket) second;
                Socket client = (Socket) third;
                // The relay's second direction, upstream to client; the accepting thread pipes the
                // other one. Both sockets close once the latch counts both directions down.
                ((EgressProxy) first).pipe(upstream, client, (CountDownLatch) fourth, upstream, client);
                return;
            }
            case 5:
                // codex getState: the same job as SwitchCallback kind 12, which takes the holder first.
                new SwitchCallback(12, second, first).invoke();
                return;
            case 8: {
                SocketConnection connection = (SocketConnection) first;
                MediaIpcServer server = (MediaIpcServer) second;
                try {
                    server.handleConnection(connection);
                } catch (Throwable ignored) {
                    // Any failure of the handler ends only this client.
                } finally {
                    // The slot is freed before the close, which waits up to 3 s for the writer.
                    server.getConnections().remove(connection.connectionId);
                    server.getActiveConnections().decrementAndGet();
                    connection.close();
                }
                return;
            }
            case 9:
                ((JobManager) first).queueHeartbeat((EncodeSession) second);
                return;
            case 11:
                // The egress proxy's per-connection worker, started for each accepted client.
                ((EgressProxy) first).handleConnection((Socket) second);
                return;
            default: {
                // Kind 15, and any kind not listed above.
                AudioState state = (AudioState) first;
                ValueTransform transform = (ValueTransform) second;
                // Posted by an AudioState update, runs on its background thread: the transform moves
                // the background state on, and the new state goes back to the foreground thread,
                // which takes it only if no later update is pending.
                Object next = transform.invoke(state.backgroundState);
                state.backgroundState = next;
                state.runInForeground(next);
            }
        }
    }
}
