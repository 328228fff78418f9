/*
 * Restarts monitoring from scratch, forgetting the previous fan speed and reloading the interval
 * before handing over to WAIT_CALCULATE.
 */
package jp.co.draratro.mc.thermalfanservice.statemachine

import jp.co.draratro.mc.thermalfanservice.ThermalFanService

class RESET_MONITORING(private val tfs: ThermalFanService): TfsState() {

    override fun stateBehaviour() {
        getLog().d("stateBehaviour: RESET_MONITORING")
        tfs.fanSpeedPrev = null
        tfs.sendUsecase()
        tfs.tfsUsecaseMonitoringInterval = tfs.getUsecaseMonitoringInterval()
        // startMonitorManager() runs here, and its return value is what gets posted to the monitor
        // handler.
        tfs.mMonitorManagerHandler?.post(tfs.monitorManager.startMonitorManager())
        tfs.tfsState = WAIT_CALCULATE(tfs)
    }
}
