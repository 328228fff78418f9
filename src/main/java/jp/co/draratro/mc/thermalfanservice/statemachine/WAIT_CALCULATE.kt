/*
 * Working state that maps each monitor status to an action, either sending a fan speed or
 * switching to MONITOR_ERROR.
 */
package jp.co.draratro.mc.thermalfanservice.statemachine

import jp.co.draratro.mc.thermalfanservice.ThermalFanService
import jp.co.draratro.mc.thermalfanservice.utils.AppConst

class WAIT_CALCULATE(private val tfs: ThermalFanService): TfsState() {

    override fun stateBehaviour() {
        getLog().d("stateBehaviour: WAIT_CALCULATE")
        when (tfs.monitorStatusCheck()) {
            MonitorManagerStatus.MONITOR_DEVICE -> tfs.sendFanSpeed()
            // Start and monitor errors are handled alike: both switch to the MONITOR_ERROR state.
            MonitorManagerStatus.START_ERROR -> tfs.tfsState = MONITOR_ERROR(tfs)
            MonitorManagerStatus.MONITOR_ERROR -> tfs.tfsState = MONITOR_ERROR(tfs)
            MonitorManagerStatus.READ_PATH_ERROR -> {
                getLog().i("WAIT_CALCULATE: Monitoring Error, sending fixed fan speed")
                // A read path error overrides any computed speed with the fixed level before
                // sending.
                tfs.fanSpeed = AppConst.FIXED_ROTATE_LEVEL
                tfs.sendFanSpeed()
            }
            null -> {
                // With no status, AUTO_MODE gets the maximum level and every other use case gets
                // the default level.
                if (tfs.tfsUsecase == Usecase.AUTO_MODE)
                    tfs.fanSpeed = AppConst.MAXIMUM_ROTATE_LEVEL
                else
                    tfs.fanSpeed = AppConst.DEFAULT_ROTATE_LEVEL

                getLog().i("WAIT_CALCULATE: callback not set, sending fan speed: ${tfs.fanSpeed}")
                tfs.sendFanSpeed()
            }
        }
    }
}
