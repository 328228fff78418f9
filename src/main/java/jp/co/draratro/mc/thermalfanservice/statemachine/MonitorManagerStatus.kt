/*
 * Statuses a monitor check reports; WAIT_CALCULATE picks its action from them.
 */
package jp.co.draratro.mc.thermalfanservice.statemachine

enum class MonitorManagerStatus {
    MONITOR_DEVICE,
    START_ERROR,
    MONITOR_ERROR,
    READ_PATH_ERROR
}
