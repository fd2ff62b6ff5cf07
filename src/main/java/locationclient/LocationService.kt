package locationclient

import android.os.IBinder
import android.os.IInterface
import android.os.Parcel

/**
 * The client end of the Play services location service: calls go to [remote] as binder
 * transactions whose data starts with the interface [descriptor].
 */
class LocationService(@JvmField val remote: IBinder, private val descriptor: String) : IInterface {

    override fun asBinder(): IBinder = remote

    /** A new data parcel that already carries the interface token. */
    fun obtainParcel(): Parcel {
        val parcel = Parcel.obtain()
        parcel.writeInterfaceToken(descriptor)
        return parcel
    }

    /**
     * Sends [parcel] as transaction [code] and waits for the reply, rethrowing an exception the
     * service sent back. Both parcels are recycled.
     */
    fun transact(parcel: Parcel, code: Int) {
        val reply = Parcel.obtain()
        try {
            remote.transact(code, parcel, reply, 0)
            reply.readException()
        } finally {
            parcel.recycle()
            reply.recycle()
        }
    }
}
