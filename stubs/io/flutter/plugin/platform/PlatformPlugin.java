// Stand-in for the Flutter embedding's PlatformPlugin: the activity's side of the platform channel.
package io.flutter.plugin.platform;

import io.flutter.embedding.engine.systemchannels.PlatformChannel;

public class PlatformPlugin {
    public final PlatformChannel platformChannel;

    public PlatformPlugin(PlatformChannel platformChannel) {
        this.platformChannel = platformChannel;
    }
}
