// Stand-in for a library class that the R8-merged library holders in records/ build (records'
// AbstractRecord keeps one as its registry); which library it comes from is not known.
package connections

/** Built with the kind of registry it is; records' holders build kind 2. */
class AcceptedConnection(val kind: Int)
