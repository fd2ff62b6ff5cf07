/*
 * Holds a serializer plus a default factory turning a File into a single-process coordinator; the
 * open-channel set and its lock are static, so all instances share them.
 */
package app.flow;

import androidx.datastore.core.InterProcessCoordinator;
import androidx.datastore.core.InterProcessCoordinator_jvmKt;
import androidx.datastore.core.Serializer;
import java.io.File;
import java.util.LinkedHashSet;

import kotlin.jvm.functions.Function1;

public final class ChannelRegistry {
	public static final LinkedHashSet openChannels = new LinkedHashSet();
	public static final Object lock = new Object();
	public final Function1 defaultDispatcher = (Function1<File, InterProcessCoordinator>) InterProcessCoordinator_jvmKt::createSingleProcessCoordinator;
	public final Serializer parent;

    public ChannelRegistry(Serializer parent) {
        this.parent = parent;
    }
}
