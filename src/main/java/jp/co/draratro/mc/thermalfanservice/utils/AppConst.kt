/*
 * Holds shared defaults for temperature, fan speed levels and wattage, plus an init result enum.
 */
package jp.co.draratro.mc.thermalfanservice.utils

object AppConst {

    enum class initStatus(){
        INIT_ERROR,
        INIT_DONE
    }

    val DEFAULT_TEMPERATURE = 0
    val DEFAULT_ROTATE = 0
    val DEFAULT_ROTATE_LEVEL = 5700
    val FIXED_ROTATE_LEVEL = 4800
    val MAXIMUM_ROTATE_LEVEL = 7500

    val DEFAULT_WATTAGE = 0
}
