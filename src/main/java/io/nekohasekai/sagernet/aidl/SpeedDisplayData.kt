/*
 * Carries the two rates across the service binder by writing tx and then rx. createFromParcel
 * reads them back in that same order, so both sides must change together.
 */
package io.nekohasekai.sagernet.aidl

import android.os.Parcel
import android.os.Parcelable

/** Upload and download rates through the tunnel, in bytes per second. */
data class SpeedDisplayData(val txRate: Long = 0L, val rxRate: Long = 0L) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(txRate)
        parcel.writeLong(rxRate)
    }

    override fun describeContents() = 0

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Parcelable
     * requires.
     */
    companion object CREATOR : Parcelable.Creator<SpeedDisplayData> {
        override fun createFromParcel(parcel: Parcel) = SpeedDisplayData(parcel.readLong(), parcel.readLong())
        override fun newArray(size: Int): Array<SpeedDisplayData?> = arrayOfNulls(size)
    }
}
