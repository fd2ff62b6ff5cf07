package locationclient

import android.app.PendingIntent
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable

/**
 * Tells the location service where results go: [type] names the kind of receiver, given as a
 * [listener] binder, a [callback] binder or a [pendingIntent]; [tag] names the request.
 */
class RequestParcel(
    @JvmField val type: Int,
    @JvmField val listener: IBinder?,
    @JvmField val callback: IBinder?,
    @JvmField val pendingIntent: PendingIntent?,
    @JvmField val tag: String?,
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(type)
        dest.writeStrongBinder(listener)
        dest.writeStrongBinder(callback)
        ParcelUtils.writeParcelable(dest, pendingIntent)
        dest.writeString(tag)
    }

    override fun describeContents(): Int = 0
}
