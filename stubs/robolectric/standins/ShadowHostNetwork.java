// Stand-in for android.net.Network.getAllByName, which under Robolectric reaches libcore's per-network
// resolver and fails: the host's own resolver answers (this machine has one network). The rest stays
// with Robolectric's ShadowNetwork.
package standins;

import android.net.Network;
import java.net.InetAddress;
import java.net.UnknownHostException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class ShadowHostNetwork extends ShadowNetwork {
    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        return InetAddress.getAllByName(host);
    }
}
