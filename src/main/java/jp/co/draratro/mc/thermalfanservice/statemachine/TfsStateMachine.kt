/*
 * Drives the fan service states on the main handler: each run executes the current state's
 * behaviour, then checks the current state to decide whether to schedule another run. Only
 * WAIT_CALCULATE reschedules, so the loop ticks at the monitoring interval until an error or stop
 * state cancels it.
 */
package jp.co.draratro.mc.thermalfanservice.statemachine

import android.os.SystemClock
import jp.co.draratro.mc.thermalfanservice.ThermalFanService
import jp.co.draratro.mc.thermalfanservice.utils.Logger

class TfsStateMachine(private val tfs: ThermalFanService) {
    companion object {
        private val Log = Logger("TFS: TfsStateMachine")
    }

    /**
     * Must be assigned before startStateMachine, since reading an unset lateinit property throws.
     */
    private lateinit var _tfsState: TfsState

    var tfsState: TfsState
        get() = _tfsState
        set(value) {
            _tfsState = value
        }

    fun startStateMachine() {
        tfsState.stateBehaviour()
        nextStateCheck()
    }

    private val stateMachineRunnable = object : Runnable {
        override fun run() {
            startStateMachine()
        }
    }

    fun removeStateMachine(): Unit {
        // Clears both queues so that neither monitor work nor a pending state machine tick
        // survives.
        tfs.mMonitorManagerHandler?.removeCallbacksAndMessages(null)
        tfs.mainHandler.removeCallbacks(stateMachineRunnable)
        Log.d("removeStateMachine..!!!")
    }

    // Reschedules the state machine while waiting for a calculation, stops it on error or stop states
    private fun nextStateCheck(): Unit {
        when (tfsState) {
            is WAIT_CALCULATE -> {
                // A null interval schedules nothing, so the loop halts; for example, an interval
                // of 1000 at uptime 5000 reruns at 6000.
                tfs.tfsUsecaseMonitoringInterval?.let { time ->
                    tfs.mainHandler.postAtTime(
                        stateMachineRunnable,
                        SystemClock.uptimeMillis() + time
                    )
                }
            }
            is MONITOR_ERROR -> {
                tfs.mainHandler.removeCallbacks(stateMachineRunnable)
                Log.d("nextStateCheck: Monitor error")
            }
            is STOP_MODULE, is STOP_ACC_DISCONNECTED -> {
                tfs.mainHandler.removeCallbacks(stateMachineRunnable)
                Log.d("nextStateCheck: stop monitor manager!")
            }
            else -> {}
        }
    }
}
