/*
 * Holds the sysfs paths of the battery current and voltage files. Gson fills it from JSON through
 * the SerializedName keys, and it can be written to and rebuilt from a Parcel.
 */
package jp.co.draratro.mc.thermalfanservice.configurationreader

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

// Class which contains the path to the battery sensor's sysfs files
data class Battery(
    @SerializedName("current_path")
    val currentPath: String?,

    @SerializedName("voltage_path")
    val voltagePath: String?
    ): Parcelable {

    /**
     * Fields are read in the order writeToParcel writes them, and either may be null; changing one
     * order without the other swaps the two paths.
     */
    private constructor(source: Parcel) : this(
        currentPath = source.readString(),
        voltagePath = source.readString()
    )

    // Implement for Parcelable
    override fun writeToParcel(parcel: Parcel, flag: Int) = with(parcel) {
        writeString(currentPath)
        writeString(voltagePath)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Battery> = object : Parcelable.Creator<Battery> {

            override fun createFromParcel(source: Parcel): Battery = Battery(source)

            override fun newArray(size: Int) = arrayOfNulls<Battery>(size)
        }
    }
}
