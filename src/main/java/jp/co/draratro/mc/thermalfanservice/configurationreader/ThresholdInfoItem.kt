/*
 * Holds one threshold step: a rotate level, a trigger threshold and a separate clear value. It is
 * parsed by Gson and parceled as three ints in field order.
 */
package jp.co.draratro.mc.thermalfanservice.configurationreader

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class ThresholdInfoItem(
    @SerializedName("rotate_level")
    val rotateLevel: Int,
    @SerializedName("threshold")
    val threshold: Int,
    @SerializedName("threshold_clear")
    val thresholdClear: Int
): Parcelable {

    /**
     * Reads rotateLevel, threshold and thresholdClear in that order. Because all three are ints, a
     * mismatch with writeToParcel gives no error: a written (2, 45, 40) read as threshold-first
     * would simply become rotateLevel 45, threshold 2.
     */
    private constructor(parcel: Parcel) : this(parcel.readInt(), parcel.readInt(), parcel.readInt()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(rotateLevel)
        parcel.writeInt(threshold)
        parcel.writeInt(thresholdClear)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ThresholdInfoItem> = object : Parcelable.Creator<ThresholdInfoItem> {
            // Always returns a built item, even though the declared return type allows null.
            override fun createFromParcel(parcel: Parcel): ThresholdInfoItem? {
                return ThresholdInfoItem(parcel)
            }

            override fun newArray(size: Int): Array<ThresholdInfoItem?> {
                return arrayOfNulls(size)
            }
        }
    }
}
