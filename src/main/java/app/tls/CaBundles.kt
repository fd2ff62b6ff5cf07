package app.tls

import java.io.File

/**
 * The CA bundles found in the runtime: [packageBundle] is the Python certifi bundle when present,
 * [bundle] the one that curl, git and Python requests get (the certifi bundle, else the system
 * one). Either is null when its file is missing. The kind is fixed at construction as in the other
 * merged holders; the runtime's CA lookup builds kind 8.
 */
class CaBundles(val kind: Int, private val packageBundle: File?, private val bundle: File?) {
  /** For CURL_CA_BUNDLE, GIT_SSL_CAINFO and REQUESTS_CA_BUNDLE. */
  fun caBundleFile(): File? = bundle

  /** For SSL_CERT_FILE, set only when the certifi bundle is present. */
  fun certFile(): File? = packageBundle
}
