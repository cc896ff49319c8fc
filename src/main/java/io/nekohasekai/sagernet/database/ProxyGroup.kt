/*
 * A group row, which SagerDatabase.groupDao maps column for column. It is also Parcelable, so it
 * can travel in an Intent or Bundle. Its subscription is kept as JSON text both in the database
 * column and in the parcel, written by toJson and read back by fromJson.
 */
package io.nekohasekai.sagernet.database

import android.os.Parcel
import android.os.Parcelable
import io.nekohasekai.sagernet.GroupOrder
import io.nekohasekai.sagernet.GroupType
import org.json.JSONObject

class ProxyGroup(
    var id: Long = 0L,
    var name: String? = null,
    var type: Int = GroupType.BASIC,
    var order: Int = GroupOrder.ORIGIN,
    var ungrouped: Boolean = false,
    var subscription: SubscriptionBean? = null,
) : Parcelable {

    /**
     * A non-blank name wins. Otherwise an ungrouped group shows Default, and any other group shows
     * its id, for example #4.
     */
    fun displayName() = name?.takeIf { it.isNotBlank() } ?: if (ungrouped) "Default" else "#$id"

    /**
     * The write order must match createFromParcel: id, name, type, order, ungrouped as 1 or 0,
     * then the subscription JSON.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(name)
        parcel.writeInt(type)
        parcel.writeInt(order)
        parcel.writeInt(if (ungrouped) 1 else 0)
        // A null subscription is written as a null string, which readString returns as null,
        // leaving no bean.
        parcel.writeString(subscription?.toJson())
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ProxyGroup> {
            override fun createFromParcel(parcel: Parcel) = ProxyGroup(
                parcel.readLong(), parcel.readString(), parcel.readInt(), parcel.readInt(),
                parcel.readInt() == 1, parcel.readString()?.let { SubscriptionBean.fromJson(it) },
            )

            override fun newArray(size: Int) = arrayOfNulls<ProxyGroup>(size)
        }
    }
}

/** Where a subscription group's nodes come from, and the usage the server reported. */
class SubscriptionBean {
    var link: String? = null
    var subscriptionUserinfo: String? = null

    /**
     * org.json drops a key whose value is null, so unset fields are left out of the text.
     */
    fun toJson(): String = JSONObject()
        .put("link", link)
        .put("subscriptionUserinfo", subscriptionUserinfo)
        .toString()

    companion object {
        fun fromJson(json: String) = JSONObject(json).let {
            SubscriptionBean().apply {
                // A missing key gives null; for example, text with only a link yields that link
                // and a null subscriptionUserinfo.
                link = it.optString("link", null)
                subscriptionUserinfo = it.optString("subscriptionUserinfo", null)
            }
        }
    }
}
