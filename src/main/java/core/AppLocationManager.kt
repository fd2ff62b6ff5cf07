package core

/** The app's location manager as TaggedDispatcher kind 17 holds it. */
interface AppLocationManager
