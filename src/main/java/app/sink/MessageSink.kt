package app.sink

import app.channel.ChannelMessage

/** Where the messages forwarded for a channel go. */
fun interface MessageSink {
    fun send(message: ChannelMessage)
}
