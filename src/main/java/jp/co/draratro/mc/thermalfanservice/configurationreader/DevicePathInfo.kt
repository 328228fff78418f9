/*
 * Holds a WattagePath and a thermistor path read from JSON by Gson under the keys given in
 * SerializedName, and carries them across Android Parcels. writeToParcel puts the nested
 * WattagePath first and the string second. The private Parcel constructor reads them back in that
 * same order, so both sides must be changed together.
 */
package jp.co.draratro.mc.thermalfanservice.configurationreader

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class DevicePathInfo(
    @SerializedName("Wattage Path")
    val wattagePath: WattagePath?,
    @SerializedName("thermistor_path")
    val thermistorPath: String?
): Parcelable {
    /**
     * Either field may be null; a null written by writeParcelable or writeString is read back as
     * null here.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readParcelable(WattagePath::class.java.classLoader),
        parcel.readString()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(wattagePath, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
        parcel.writeString(thermistorPath)
    }

    /**
     * Zero tells Android that the flattened form holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DevicePathInfo> = object : Parcelable.Creator<DevicePathInfo> {
            override fun createFromParcel(parcel: Parcel): DevicePathInfo {
                return DevicePathInfo(parcel)
            }

            override fun newArray(size: Int): Array<DevicePathInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
