/*
 * Clears one event sink of a CodexProcessManager, as a Function1 that ignores its argument and
 * returns Unit. The session's lock field holds the manager. Kind picks which session field holds
 * the sink and which manager slot and lock it is checked against. The slot is nulled only while it
 * still holds that very sink, by reference under the matching lock, so a newer sink set in the
 * meantime is kept. The session field is cleared in every case.
 */
package app.bridge;

import app.core.SessionState;
import kotlin.Unit;
import app.runtime.CodexProcessManager;

import app.status.StatusChannel;

import io.flutter.plugin.common.EventChannel;

import kotlin.jvm.functions.Function1;

public final class SessionReleaser implements Function1 {
   // selects which sink of the session is released
   public final int kind;
   public final SessionState session;

   public SessionReleaser(SessionState session, int kind) {
      this.kind = kind;
      this.session = session;
   }

   @Override
   public final Object invoke(Object argument) {
      switch (this.kind) {
         case 0:{
            CodexProcessManager manager = (CodexProcessManager)this.session.lock;
            EventChannel.EventSink sink = (EventChannel.EventSink)this.session.primitiveSet;
            synchronized (manager.getStreamLock()) {
               if (manager.getSink() == sink) {
                  manager.setSink(null);
               }
            }

            this.session.primitiveSet = null;
            break;
         }
         case 1:{
            CodexProcessManager manager = (CodexProcessManager)this.session.lock;
            EventChannel.EventSink sink = (EventChannel.EventSink)this.session.owner;
            synchronized (manager.getBufferLock()) {
               if (manager.getStatusSink() == sink) {
                  manager.setStatusSink(null);
               }
            }

            this.session.owner = null;
            break;
         }
         // Any kind other than 0 or 1 lands here: the sink sits in the manager's StatusChannel,
         // guarded by that channel's own lock.
         default:{
            CodexProcessManager manager = (CodexProcessManager)this.session.lock;
            EventChannel.EventSink sink = (EventChannel.EventSink)this.session.config;
            StatusChannel connection = manager.getStatusChannel();
            synchronized (connection.getLock()) {
               if (connection.getSink() == sink) {
                  connection.setSink(null);
               }
            }

            this.session.config = null;
         }
      }

      return Unit.INSTANCE;
   }
}
