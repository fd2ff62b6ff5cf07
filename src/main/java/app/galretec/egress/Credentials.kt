package app.galretec.egress

/** The Basic credentials a client must present, generated once per proxy instance. */
data class Credentials(val username: String, val password: String)
