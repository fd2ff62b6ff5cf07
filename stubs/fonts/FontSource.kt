// Stand-in for a library enum that the R8-merged library holders in records/ name; only its
// UNKNOWN value is used, and which library it comes from is not known.
package fonts

enum class FontSource {
    UNKNOWN,
}
