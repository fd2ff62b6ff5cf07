package app.galretec.util;

import android.content.Context;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.extractor.DefaultExtractorsFactory;
import com.google.common.base.Supplier;

public final class ServiceFactory implements Supplier {
    public final int kind;
    public final Context context;

    public ServiceFactory(Context context, int i) {
        this.kind = i;
        this.context = context;
    }

    /**
     * Cases 1 to 3 build a new object on every call; the default case returns the one shared
     * bandwidth meter.
     */
    @Override
    public final Object get() {
        switch (this.kind) {
            case 0:
                return ApsLocator.getAudioManager(this.context);
            case 1:
                Context context = this.context;
                return new DefaultRenderersFactory(context);
            case 2:
                Context context2 = this.context;
                DefaultExtractorsFactory limiter = new DefaultExtractorsFactory();
                DefaultDataSource.Factory wakeLock = new DefaultDataSource.Factory(context2);
                return new DefaultMediaSourceFactory(wakeLock, limiter);
            case 3:
                Context context3 = this.context;
                return new DefaultTrackSelector(context3);
            default:
                Context context4 = this.context;
                // The process-wide bandwidth meter: built once, from the first caller's
                // application context, with the default initial bitrate estimates.
                return DefaultBandwidthMeter.getSingletonInstance(context4);
        }
    }
}
