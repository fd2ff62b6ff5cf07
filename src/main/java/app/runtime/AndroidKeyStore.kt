package app.runtime

import java.security.KeyStore

/** Opens the platform's "AndroidKeyStore", where the device key lives. */
object AndroidKeyStore {
    fun load(): RequestOp = RequestOp(KeyStore.getInstance("AndroidKeyStore").apply { load(null) })
}

/** A loaded key store, handed to the device key's operations. */
class RequestOp(val keyStore: KeyStore)
