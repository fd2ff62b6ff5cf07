package app.flow;

import java.util.LinkedHashSet;

import kotlin.jvm.functions.Function1;

public final class ChannelRegistry {
	/**
	 * Static, so every registry shares one ordered set and one lock.
	 */
	public static final LinkedHashSet openChannels = new LinkedHashSet();
	public static final Object lock = new Object();
	public final Function1 defaultDispatcher = OverlayController.DEFAULT;
	public final ProtobufUtils parent;

    public ChannelRegistry(ProtobufUtils parent) {
        this.parent = parent;
    }
}
