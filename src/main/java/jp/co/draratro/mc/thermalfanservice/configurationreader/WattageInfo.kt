/*
 * Wraps the list of wattage ThresholdInfoItem steps parsed by Gson and parcels it as one
 * parcelable list.
 */
package jp.co.draratro.mc.thermalfanservice.configurationreader

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class WattageInfo(
    @SerializedName("threshold_info")
    val thresholdInfo: List<ThresholdInfoItem>
):Parcelable {

    /**
     * Rebuilds the list into a new mutable list using ThresholdInfoItem's CREATOR, so an empty
     * list round-trips as empty.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readParcelableList(
            mutableListOf<ThresholdInfoItem>(),
            ThresholdInfoItem::class.java.classLoader
        )) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Writes the count and then each item through writeParcelable, so the layout also depends
        // on ThresholdInfoItem's write order.
        parcel.writeParcelableList(thresholdInfo, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WattageInfo> = object : Parcelable.Creator<WattageInfo> {
            override fun createFromParcel(parcel: Parcel): WattageInfo {
                return WattageInfo(parcel)
            }

            override fun newArray(size: Int): Array<WattageInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
