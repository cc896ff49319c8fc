/*
 * Parcels id, tx and rx as three longs in that order, and createFromParcel reads them back by
 * position, so the two must stay in step. All three fields are vars.
 */
package io.nekohasekai.sagernet.aidl

import android.os.Parcel
import android.os.Parcelable

/** Bytes sent ([tx]) and received ([rx]) through the profile [id]. */
class TrafficData(var id: Long = 0L, var tx: Long = 0L, var rx: Long = 0L) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeLong(tx)
        parcel.writeLong(rx)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<TrafficData> {
            override fun createFromParcel(parcel: Parcel) =
                TrafficData(parcel.readLong(), parcel.readLong(), parcel.readLong())

            override fun newArray(size: Int) = arrayOfNulls<TrafficData>(size)
        }
    }
}
