package app.binding

import app.sink.MessageSink

/** Binds a channel to the sink its messages are forwarded to; null until one is attached. */
class ChannelBinding {
    @Volatile
    var sink: MessageSink? = null
}
