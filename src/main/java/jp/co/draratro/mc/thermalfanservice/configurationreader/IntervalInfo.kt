/*
 * Carries three integer intervals parsed by Gson from JSON and flattens them into a Parcel as
 * three ints in declaration order.
 */
package jp.co.draratro.mc.thermalfanservice.configurationreader

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class IntervalInfo(
    @SerializedName("moving_average_interval")
    val movingAverageInterval: Int,
    @SerializedName("hysteresis_interval")
    val hysteresisInterval: Int,
    @SerializedName("monitoring_interval")
    val monitoringInterval: Int
): Parcelable {

    /**
     * The reads are positional: movingAverageInterval, then hysteresisInterval, then
     * monitoringInterval, matching writeToParcel.
     */
    private constructor(parcel: Parcel) : this(parcel.readInt(), parcel.readInt(), parcel.readInt()) {
    }

    /**
     * This order is the Parcel layout. A new field must sit at the same position here and in the
     * constructor, or every later value shifts into the wrong property.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(movingAverageInterval)
        parcel.writeInt(hysteresisInterval)
        parcel.writeInt(monitoringInterval)
    }

    /**
     * Zero declares that no file descriptors are contained.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<IntervalInfo> = object : Parcelable.Creator<IntervalInfo> {
            override fun createFromParcel(parcel: Parcel): IntervalInfo {
                return IntervalInfo(parcel)
            }

            override fun newArray(size: Int): Array<IntervalInfo?> {
                return arrayOfNulls(size)
            }
        }
    }

}
