// Stand-in for libcore's BlockGuardOs.close (the way Os.close goes), which does nothing under
// Robolectric: a descriptor that ShadowHostLinux.open handed out is closed for real; others are left
// to their owners, as Robolectric's ShadowBlockGuardOs leaves them.
package standins;

import android.system.ErrnoException;
import java.io.FileDescriptor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBlockGuardOs;

@Implements(className = "libcore.io.BlockGuardOs", isInAndroidSdk = false)
public class ShadowHostBlockGuardOs extends ShadowBlockGuardOs {
    @Override
    @Implementation
    protected void close(FileDescriptor fd) throws ErrnoException {
        ShadowHostLinux.close(fd);
    }
}
