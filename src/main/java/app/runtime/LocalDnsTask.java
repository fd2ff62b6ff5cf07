/*
 * Runnable with two unrelated jobs chosen by kind. Kind 0 handles one received DNS query on the
 * local DNS server under a guard, and any other kind forwards a media load-started event to the
 * media IPC server's handler. The untyped fields are cast differently per kind, so the caller must
 * fill them with the types that kind expects or the casts throw.
 */
package app.runtime;

import app.media.MediaIpcServer;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSource;

import android.util.Pair;

import java.net.DatagramSocket;
import java.net.InetAddress;

public final class LocalDnsTask implements Runnable {
   public final Object payload;
   public final int getKind;
   public final Object server;
   public final Object socket;
   public final Object address;
   public final int flags;

   public LocalDnsTask(Object server, Object payload, Object socket, Object address, int flags, int kind) {
      this.getKind = kind;
      this.server = server;
      this.payload = payload;
      this.socket = socket;
      this.address = address;
      this.flags = flags;
   }

   @Override
   public final void run() {
      switch (this.getKind) {
         case 0:
            LocalDnsServer dnsServer = (LocalDnsServer)this.server;
            byte[] query = (byte[])this.payload;
            DatagramSocket datagramSocket = (DatagramSocket)this.socket;
            InetAddress sender = (InetAddress)this.address;
            // The query bytes, socket, sender address and flags are passed unchanged to
            // DnsQueryTask, which runs under the tag localdns_handle with a callback of kind 5.
            RuntimeSupport.runGuarded("localdns_handle", new LocalDnsCallback(dnsServer, 5), new DnsQueryTask(dnsServer, query, datagramSocket, sender, this.flags));
            break;
         default:
            // Any other kind needs payload to be a Pair of Integer and media3 MediaPeriodId and dispatches a
            // media load.
            MediaIpcServer ipcServer = (MediaIpcServer)this.server;
            Pair pair = (Pair)this.payload;
            // For this kind, the socket field holds the LoadEventInfo, the address field holds the
            // MediaLoadData, and flags becomes the last onLoadStarted argument.
            LoadEventInfo record = (LoadEventInfo)this.socket;
            MediaLoadData handler = (MediaLoadData)this.address;
            ipcServer.getHost().getHandler().onLoadStarted((Integer)pair.first, (MediaSource.MediaPeriodId)pair.second, record, handler, this.flags);
      }

   }
}
