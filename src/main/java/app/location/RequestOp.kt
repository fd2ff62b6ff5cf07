package app.location

/**
 * A holder of what the location requests run on; [LocationClientHolder] holds the AMap client
 * for them.
 */
interface RequestOp
