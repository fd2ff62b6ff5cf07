package app.runtime

/** The environment of a runner process: [envResolver] resolves the caller's extras into it. */
class ProcessEnvironment(val envResolver: Resolver) {
    fun interface Resolver {
        fun resolve(extraEnv: Map<String, String>): Map<String, String>
    }
}
