/*
 * Holds the optional USB and battery entries of a configuration, mapped by Gson from the JSON keys
 * "USB" and "Battery", and makes them Parcelable; CREATOR rebuilds an instance through the private
 * Parcel constructor.
 */
package jp.co.draratro.mc.thermalfanservice.configurationreader

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class WattagePath(
    @SerializedName("USB") val uSB: USB?,
    @SerializedName("Battery") val battery: Battery?
) :
    Parcelable {
    /**
     * Reads USB first, then battery, the same order writeToParcel writes them, and either entry
     * may come back null.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readParcelable(USB::class.java.classLoader),
        parcel.readParcelable(Battery::class.java.classLoader)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(uSB, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
        parcel.writeParcelable(battery, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WattagePath> = object : Parcelable.Creator<WattagePath> {
            override fun createFromParcel(parcel: Parcel): WattagePath {
                return WattagePath(parcel)
            }

            override fun newArray(size: Int): Array<WattagePath?> {
                return arrayOfNulls(size)
            }
        }
    }
}
