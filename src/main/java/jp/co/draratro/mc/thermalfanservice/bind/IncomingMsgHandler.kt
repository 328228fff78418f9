/*
 * Turns messages arriving on the main looper into changes on the ThermalFanService. Code 105
 * selects a usecase, 303 stores a fan speed and 302 passes arg1 to monitorStatusUpdate; any other
 * what value is dropped silently. Because the handler is bound to the main looper, messages run
 * one at a time in arrival order on that thread. A usecase switch for AUTO_MODE, DISPLAY_OFF or
 * COMMON removes the state machine, sets the usecase and a RESET_MONITORING state, then starts the
 * machine again, in that order.
 */
package jp.co.draratro.mc.thermalfanservice.bind

import android.os.Handler
import android.os.Looper
import android.os.Message
import jp.co.draratro.mc.thermalfanservice.ThermalFanService
import jp.co.draratro.mc.thermalfanservice.statemachine.RESET_MONITORING
import jp.co.draratro.mc.thermalfanservice.statemachine.STOP_ACC_DISCONNECTED
import jp.co.draratro.mc.thermalfanservice.statemachine.STOP_MODULE
import jp.co.draratro.mc.thermalfanservice.statemachine.Usecase
import jp.co.draratro.mc.thermalfanservice.utils.Logger

class IncomingMsgHandler(private val service: ThermalFanService)
    : Handler(Looper.getMainLooper()) {

    companion object {
        private val Log = Logger("TFS: IncomingMsgHandler")
    }

    // Function to handle TFS messages received from Client(s).
    override fun handleMessage(msg: Message) {
        Log.d("message received by TFS")

        when (msg.what) {
            // ThermalMode from ACS
            105 -> {
                // While the service is in STOP_ACC_DISCONNECTED, a thermal mode is dropped, not
                // queued, so it must be sent again later.
                if (service.tfsState is STOP_ACC_DISCONNECTED) {
                    Log.d("handleMessage: State STOP_ACC_DISCONNECTED, cannot accept usecases")
                } else {
                    Log.d("handleMessage: State not STOP_ACC_DISCONNECTED")
                    //Read the useCase
                    changeUseCase(msg.data.getInt("KeyThermalMode"))
                }
            }
            // New MM fan speed from ACS
            303 -> {
                // Bundle.getInt gives 0 when the key is absent, so a message without the key sets
                // the speed to 0.
                val converterSpeed = msg.data.getInt("KeySetMMFanSpeed")
                Log.d("handleMessage: new fan speed = $converterSpeed")

                // The value is stored as received, with no range check.
                service.fanSpeed = converterSpeed
            }
            // MM data from ACS
            302 -> {
                Log.d("handleMessage: mm status received")

                // process the received mm status
                service.monitorStatusUpdate(msg.arg1)
            }
        }
    }

    // Function to change the usecase based on the thermal mode,
    // given as the ordinal of Usecase.
    private fun changeUseCase(value: Int) {
        // The int is taken as an ordinal, so any value outside 0 until Usecase.values().size, such
        // as -1, yields null and is ignored below.
        val usecase = Usecase.values().getOrNull(value)
        Log.d("changeUseCase: Received Usecase $value")
        if (usecase == null) {
            Log.d("changeUseCase: Unknown Usecase $value, ignored")
            return
        }

        when (usecase) {
            // Unlike the other branches, this one neither removes nor restarts the state machine.
            Usecase.STOP_MONITOR -> {
                // Stop monitoring the sensors
                service.tfsUsecase = Usecase.STOP_MONITOR
                service.tfsState = STOP_MODULE(service)
            }

            Usecase.AUTO_MODE -> {
                // The new usecase and state are set between removal and restart, so the restarted
                // machine begins from RESET_MONITORING under the new usecase.
                service.mTfsStateMachine.removeStateMachine()
                service.tfsUsecase = Usecase.AUTO_MODE
                service.tfsState = RESET_MONITORING(service)
                service.mTfsStateMachine.startStateMachine()
            }

            Usecase.DISPLAY_OFF -> {
                service.mTfsStateMachine.removeStateMachine()
                service.tfsUsecase = Usecase.DISPLAY_OFF
                service.tfsState = RESET_MONITORING(service)
                service.mTfsStateMachine.startStateMachine()
            }

            Usecase.COMMON -> {
                service.mTfsStateMachine.removeStateMachine()
                service.tfsUsecase = Usecase.COMMON
                service.tfsState = RESET_MONITORING(service)
                service.mTfsStateMachine.startStateMachine()
            }
            else -> {}
        }
    }
}
