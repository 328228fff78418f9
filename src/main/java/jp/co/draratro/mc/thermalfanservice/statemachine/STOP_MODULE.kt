/*
 * Stop state that logs and clears every pending callback and message on the monitor handler.
 */
package jp.co.draratro.mc.thermalfanservice.statemachine

import jp.co.draratro.mc.thermalfanservice.ThermalFanService

class STOP_MODULE(private val tfs: ThermalFanService): TfsState() {

    override fun stateBehaviour() {
        getLog().d("stateBehaviour: state is STOP_MODULE")
        tfs.mMonitorManagerHandler?.removeCallbacksAndMessages(null)
    }
}
