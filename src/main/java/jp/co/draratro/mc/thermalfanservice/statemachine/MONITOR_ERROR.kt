/*
 * Error state whose behaviour logs and drops every callback and message still queued on the
 * monitor handler.
 */
package jp.co.draratro.mc.thermalfanservice.statemachine

import jp.co.draratro.mc.thermalfanservice.ThermalFanService

class MONITOR_ERROR(private val tfs: ThermalFanService): TfsState() {

    override fun stateBehaviour() {
        getLog().d("stateBehaviour: MONITOR ERROR")
        tfs.mMonitorManagerHandler?.removeCallbacksAndMessages(null)
    }
}
