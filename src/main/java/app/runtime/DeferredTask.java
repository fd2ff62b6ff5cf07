/*
 * Runnable that performs one of four actions, chosen by a kind code fixed at construction, on the
 * stored target and integer argument: a guarded local DNS probe, a player event dispatch, an
 * audio-thread state update, or a system UI change report sent over a Flutter platform channel.
 */
package app.runtime;

import app.audio.AppConstants;
import app.audio.AudioState;
import app.audio.AudioThread;
import app.events.EventBus;
import app.events.EventFactory;
import app.player.PlayerCore;
import app.player.Player;
import app.player.PlayerHandle;
import app.media.ValueTransform;
import app.galretec.dispatch.TaskDispatcher;

import android.os.Looper;

import com.google.crypto.tink.shaded.protobuf.f0_2;

import io.flutter.embedding.engine.systemchannels.PlatformChannel;
import io.flutter.plugin.platform.PlatformPlugin;

import java.util.Arrays;

public final class DeferredTask implements Runnable {
   public final int getKind;
   public final Object target;
   public final int argument;

   /**
    * Shortcut for kind 1; the boolean only separates this constructor from the general one and is
    * ignored.
    */
   public DeferredTask(PlayerCore target, int argument, boolean unused) {
      this.getKind = 1;
      this.target = target;
      this.argument = argument;
   }

   public DeferredTask(Object target, int argument, int kind) {
      this.getKind = kind;
      this.target = target;
      this.argument = argument;
   }

   @Override
   public final void run() {
      int argument = this.argument;
      Object target = this.target;
      switch (this.getKind) {
         case 0: {
            // Kind 0 needs a LocalDnsServer target and runs the probe under the tag localdns_probe
            // with a callback of kind 4.
            LocalDnsServer server = (LocalDnsServer)target;
            RuntimeSupport.runGuarded("localdns_probe", new LocalDnsCallback(server, 4), new ProbeTask(server, argument));
            return;
         }
         case 1: {
            // Kind 1 needs a PlayerCore target whose slots array accepts argument as an index; the
            // slot lookup runs before the dispatch, so an out-of-range argument throws before any
            // event is sent.
            PlayerCore core = (PlayerCore)target;
            EventBus bus = core.eventBus;
            int trackIndex = core.slots[argument].track.index;
            // Event 1033 is dispatched with a fresh id taken from the same bus.
            bus.dispatch(bus.obtainId(), 1033, new EventFactory(14));
            return;
         }
         case 2: {
            PlayerHandle handle = ((Player)target).playerHandle;
            String tag = AppConstants.TAG;
            AudioState audio = handle.controller.audioState;
            ValueTransform transform = new ValueTransform(argument, 2);
            // The condition passed here checks that the task is running on the looper of the audio
            // thread's handler.
            f0_2.E(Looper.myLooper() == ((AudioThread)audio.thread).handler.getLooper());
            audio.pendingCount++;
            audio.post(new TaskDispatcher(15, audio, transform));
            Integer value = (Integer)audio.value;
            audio.markDone(argument);
            return;
         }
         default: {
            // Every kind other than 0, 1 and 2 needs a PlatformPlugin target.
            PlatformChannel channels = ((PlatformPlugin)target).platformChannel;
            // Only bit 4 of argument matters: when it is clear the channel receives true, and when
            // it is set it receives false, e.g. argument 6 sends false.
            if ((argument & 4) == 0) {
               channels.channel.invokeMethod("SystemChrome.systemUIChange", Arrays.asList(new Boolean[]{Boolean.TRUE}), null);
            } else {
               channels.channel.invokeMethod("SystemChrome.systemUIChange", Arrays.asList(new Boolean[]{Boolean.FALSE}), null);
            }
            return;
         }
      }
   }
}
