package app.runtime

/** Signs the entitlement request data (bririlor/entitlement#signDeviceData) with the device key. */
interface DeviceDataSigner {
    /** The device key's signature over the request body hash and date, Base64 of the raw r || s. */
    fun signDeviceData(bodyHash: String, date: String): String
}
