/*
 * Describes one named thermistor and its list of ThresholdInfoItem steps, parsed from JSON by Gson
 * and passed between components as a Parcel. The name string is written first and the list after
 * it. The private constructor reads them back in that order, and each item is rebuilt through
 * ThresholdInfoItem's CREATOR.
 */
package jp.co.draratro.mc.thermalfanservice.configurationreader

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class ThermistorInfoItem(
    @SerializedName("name")
    val name: String?,
    @SerializedName("threshold_info")
    val thresholdInfo: List<ThresholdInfoItem>
): Parcelable {

    /**
     * readParcelableList fills the new mutable list passed here and returns it, so the property
     * always gets a freshly built list.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readParcelableList(
            mutableListOf<ThresholdInfoItem>(),
            ThresholdInfoItem::class.java.classLoader
        )
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        // Writes the item count, then each item through writeParcelable, passing the caller's
        // flags on.
        parcel.writeParcelableList(thresholdInfo, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ThermistorInfoItem> = object : Parcelable.Creator<ThermistorInfoItem> {
            override fun createFromParcel(parcel: Parcel): ThermistorInfoItem {
                return ThermistorInfoItem(parcel)
            }

            override fun newArray(size: Int): Array<ThermistorInfoItem?> {
                return arrayOfNulls(size)
            }
        }
    }
}
