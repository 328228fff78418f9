/*
 * Top-level shape of the JSON config, filled by Gson through the SerializedName keys and also
 * Parcelable. The nested UsecaseInfoItem list and DevicePathInfo are parcelled through their own
 * Parcelable code, with the class loaders passed when reading.
 */
package jp.co.draratro.mc.thermalfanservice.configurationreader

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.util.ArrayList

// Abstraction for parsing external config file
data class ConfigFileData(
    @SerializedName("Usecase Info")
    val usecaseInfo: List<UsecaseInfoItem>,

    @SerializedName("Version")
    private val version: String?,

    @SerializedName("Model")
    val model: String?,

    @SerializedName("Variant")
    val variant: String?,

    @SerializedName("Device Path Info")
    val devicePathInfo: DevicePathInfo?,

    @SerializedName("Verification")
    private val verification: Boolean,

    @SerializedName("Debug")
    private val debug: Boolean?
    ): Parcelable {

    /**
     * Reads fields in exactly the order writeToParcel writes them; any added field must go in the
     * same place on both sides.
     */
    private constructor(source: Parcel) : this(
        usecaseInfo = source.readParcelableList(ArrayList<UsecaseInfoItem>(), UsecaseInfoItem::class.java.classLoader),
        version = source.readString(),
        model = source.readString(),
        variant = source.readString(),
        devicePathInfo = source.readParcelable(DevicePathInfo::class.java.classLoader),
        verification = source.readBoolean(),
        debug = source.readBoolean()
    )

    // Implement for Parcelable
    override fun writeToParcel(parcel: Parcel, flag: Int) = with(parcel) {
        writeParcelableList(usecaseInfo, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
        writeString(version)
        writeString(model)
        writeString(variant)
        // A null devicePathInfo is written as a null marker and comes back as null from
        // readParcelable.
        writeParcelable(devicePathInfo, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
        writeBoolean(verification)
        // A null debug is written as false, so after a round trip through a Parcel it reads back
        // as false, not null.
        writeBoolean(debug ?: false)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ConfigFileData> = object : Parcelable.Creator<ConfigFileData> {

            override fun createFromParcel(source: Parcel): ConfigFileData = ConfigFileData(source)

            override fun newArray(size: Int) = arrayOfNulls<ConfigFileData>(size)
        }
    }
}
