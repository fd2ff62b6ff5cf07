package locationclient

import android.location.Location
import android.os.Binder
import android.os.Parcel
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.TaskCompletionSource

/**
 * The binder the location service answers a last-location call through. Kind 1 expects, after the
 * interface token, the call status and then the location, each as an optional Parcelable, and
 * completes [source] with the location (null when the service has none) or, on a failed status,
 * with an ApiException.
 */
class CallbackStub(
    @JvmField val kind: Int,
    private val source: TaskCompletionSource<Location>,
) : Binder() {

    init {
        attachInterface(null, DESCRIPTOR)
    }

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (kind != 1 || code != FIRST_CALL_TRANSACTION) return super.onTransact(code, data, reply, flags)
        data.enforceInterface(DESCRIPTOR)
        val status = ParcelUtils.readParcelable(data, Status.CREATOR)
        val location = ParcelUtils.readParcelable(data, Location.CREATOR)
        if (status == null || status.isSuccess) {
            source.trySetResult(location)
        } else {
            source.trySetException(ApiException(status))
        }
        return true
    }

    companion object {
        /** The callback interface the service calls back through. */
        const val DESCRIPTOR = "com.google.android.gms.location.internal.ILocationStatusCallback"
    }
}
