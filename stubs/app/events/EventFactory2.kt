// Stand-in for the audio events of Media3 ExoPlayer's audio renderer (a lambda class per event kind
// in the library, kept internal): the event of a kind that ControllerThread hands on.
package app.events

/** One audio event; [kind] says which (17: an AudioTrack was released). */
class EventFactory2(val kind: Int)
