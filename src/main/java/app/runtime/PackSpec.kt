package app.runtime

/**
 * Pack spec: pack name and the asset path of its `.tgz`.
 */
internal data class PackSpec(val name: String, val assetPath: String)
