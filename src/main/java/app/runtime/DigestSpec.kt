package app.runtime

/**
 * The primary constructor accepts a null digest even when isMandatory is true.
 */
class DigestSpec(val sha256: String?, val isMandatory: Boolean) {

    // Kind 1 allows a missing digest; every other kind requires one.
    constructor(kind: Int, sha256: String?, isMandatory: Boolean) : this(
        if (kind == 1) sha256 else sha256 ?: throw NullPointerException("sha256"),
        isMandatory
    )
}
