/*
 * Start state that sends the current use case only once a monitor handler exists; otherwise it
 * just logs.
 */
package jp.co.draratro.mc.thermalfanservice.statemachine

import jp.co.draratro.mc.thermalfanservice.ThermalFanService

class START_MODULE(private val tfs: ThermalFanService): TfsState() {

    override fun stateBehaviour() {
        getLog().d("stateBehaviour: state is START_MODULE")
        if (tfs.mMonitorManagerHandler != null) {
            tfs.sendUsecase()
        }
    }
}
