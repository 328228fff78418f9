/*
 * Holds a current path and a voltage path from JSON and parcels them as two strings, current
 * first.
 */
package jp.co.draratro.mc.thermalfanservice.configurationreader

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class USB(
    @SerializedName("current_path")
    val currentPath: String?,
    @SerializedName("voltage_path")
    val voltagePath: String?
): Parcelable {
    /**
     * Both reads are positional. Since both fields are strings, a mismatch with writeToParcel
     * would silently swap the two paths. A null path is read back as null.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(currentPath)
        parcel.writeString(voltagePath)
    }

    /**
     * Zero means no file descriptors are in the flattened form.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<USB> = object : Parcelable.Creator<USB> {
            override fun createFromParcel(parcel: Parcel): USB {
                return USB(parcel)
            }

            override fun newArray(size: Int): Array<USB?> {
                return arrayOfNulls(size)
            }
        }
    }
}
