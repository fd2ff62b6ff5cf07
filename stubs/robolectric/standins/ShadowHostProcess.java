// Stand-in for android.os.Process.sendSignal, which does nothing under Robolectric: the signal goes to
// the host process through the shell's kill, as ShadowHostLinux.kill sends it. The rest stays with
// Robolectric's ShadowProcess.
package standins;

import android.os.Process;
import android.system.ErrnoException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

@Implements(Process.class)
public class ShadowHostProcess extends ShadowProcess {
    /** Like the platform's, failures are not reported. */
    @Implementation
    protected static void sendSignal(int pid, int signal) {
        try {
            ShadowHostLinux.signal(pid, signal);
        } catch (ErrnoException ignored) {
            // The platform's sendSignal drops kill's errors too.
        }
    }
}
