package app.channel

/** A message posted for a channel; a [app.sink.MessageSink] delivers it. */
class ChannelMessage
