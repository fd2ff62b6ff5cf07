// Stand-in for the events of Media3 ExoPlayer's analytics dispatch (one lambda class per event kind
// in the library, kept internal): the event of a kind that EventBus hands to its listeners.
package app.events

/** One player event; [kind] says which (14 audio session, 15 and 23 player lifecycle events). */
class EventFactory(val kind: Int)
