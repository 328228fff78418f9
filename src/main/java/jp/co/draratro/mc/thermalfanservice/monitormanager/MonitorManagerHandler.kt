/*
 * Handles messages on MonitorManager's looper. Message 301 sets usecase, which getUsecaseInfo and
 * MainProcessing read; other messages are ignored.
 */
package jp.co.draratro.mc.thermalfanservice.monitormanager

import android.os.Handler
import android.os.Message

import jp.co.draratro.mc.thermalfanservice.statemachine.Usecase
import jp.co.draratro.mc.thermalfanservice.utils.Logger

class MonitorManagerHandler(private val monitorManager: MonitorManager) : Handler(
    monitorManager.looper) {

    override fun handleMessage(msg: Message) {
        Log.d("handleMessage: received msg")
        when (msg.what) {
            301 -> {
                // An ordinal into Usecase.values(); an out-of-range value throws.
                val position = msg.data.getInt("KeySetMMUsecase")
                Log.i("handleMessage: setting usecase ${Usecase.values()[position]}")
                monitorManager.usecase = Usecase.values()[position]
            }
            else -> {
                // Do Nothing
            }
        }
    }

    companion object {
        private val Log = Logger("TFS: MonitorManagerHandler")
    }
}
