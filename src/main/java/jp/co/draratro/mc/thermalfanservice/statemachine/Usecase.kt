/*
 * Service modes; under AUTO_MODE, WAIT_CALCULATE falls back to maximum fan speed.
 */
package jp.co.draratro.mc.thermalfanservice.statemachine

enum class Usecase {
    STOP_MONITOR,
    AUTO_MODE,
    DISPLAY_OFF,
    COMMON
}
