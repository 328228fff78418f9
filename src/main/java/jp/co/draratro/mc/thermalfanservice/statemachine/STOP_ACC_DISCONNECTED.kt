/*
 * Stop state for the ACC_DISCONNECTED case; it logs and clears all pending work on the monitor
 * handler.
 */
package jp.co.draratro.mc.thermalfanservice.statemachine

import jp.co.draratro.mc.thermalfanservice.ThermalFanService

class STOP_ACC_DISCONNECTED(private val tfs: ThermalFanService): TfsState() {

    override fun stateBehaviour() {
        getLog().d("stateBehaviour: state is STOP_ACC_DISCONNECTED")
        tfs.mMonitorManagerHandler?.removeCallbacksAndMessages(null)
    }
}
