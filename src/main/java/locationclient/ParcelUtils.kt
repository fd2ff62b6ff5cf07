package locationclient

import android.os.Parcel
import android.os.Parcelable

/**
 * Writes and reads optional Parcelables the way the location service expects them: an int flag
 * (0 for null, 1 for a value) followed by the value's own fields.
 */
object ParcelUtils {

    @JvmStatic
    fun writeParcelable(parcel: Parcel, value: Parcelable?) {
        if (value == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            value.writeToParcel(parcel, 0)
        }
    }

    @JvmStatic
    fun <T> readParcelable(parcel: Parcel, creator: Parcelable.Creator<T>): T? =
        if (parcel.readInt() == 0) null else creator.createFromParcel(parcel)
}
