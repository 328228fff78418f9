/*
 * Groups one named use case: its thermistor list, interval settings and wattage thresholds, which
 * sit under JSON keys containing spaces. writeToParcel writes the list, the interval, the wattage
 * and then the name. The private constructor reads them in the same sequence and uses each nested
 * class's loader to locate its CREATOR.
 */
package jp.co.draratro.mc.thermalfanservice.configurationreader

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class UsecaseInfoItem(
    @SerializedName("Thermistor Info")
    val thermistorInfo: List<ThermistorInfoItem>?,
    @SerializedName("Interval Info")
    val intervalInfo: IntervalInfo?,
    @SerializedName("Wattage Info")
    val wattageInfo: WattageInfo?,
    @SerializedName("Usecase Name")
    val usecaseName: String?
): Parcelable {

    /**
     * If thermistorInfo was null, writeParcelableList records a null list. readParcelableList then
     * returns the empty list supplied here, so after a round trip the field is empty rather than
     * null. A null intervalInfo or wattageInfo stays null.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readParcelableList(mutableListOf<ThermistorInfoItem>(), ThermistorInfoItem::class.java.classLoader),
        parcel.readParcelable(IntervalInfo::class.java.classLoader),
        parcel.readParcelable(WattageInfo::class.java.classLoader),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelableList(thermistorInfo, flags)
        // The flag is forwarded to the nested writeToParcel, and IntervalInfo ignores it.
        parcel.writeParcelable(intervalInfo, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
        parcel.writeParcelable(wattageInfo, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
        parcel.writeString(usecaseName)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UsecaseInfoItem> = object : Parcelable.Creator<UsecaseInfoItem> {
            override fun createFromParcel(parcel: Parcel): UsecaseInfoItem {
                return UsecaseInfoItem(parcel)
            }

            override fun newArray(size: Int): Array<UsecaseInfoItem?> {
                return arrayOfNulls(size)
            }
        }
    }
}
