package host

/** The helper host as a component the media dispatcher is handed (TaggedDispatcher kind 29); it reads no member. */
interface HostComponent
