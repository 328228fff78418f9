/*
 * Starts or stops ThermalFanService when accessory connect or disconnect broadcasts arrive. A
 * shared flag in the companion object, which the service sets itself from onCreate and onDestroy,
 * tells the receiver whether the service is already running.
 */
package jp.co.draratro.mc.thermalfanservice

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import jp.co.draratro.mc.thermalfanservice.utils.Logger

class BootTriggerReceiver : BroadcastReceiver() {

    companion object {
        private val Log: Logger = Logger("TFS: BootTriggerReceiver")
        /**
         * Null until the service is first created; ThermalFanService sets it true in onCreate and
         * false in onDestroy.
         */
        private var isAccConnected: Boolean? = null

        fun setAccConnected(value : Boolean?) {
            isAccConnected = value
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        Log.d("onReceive: received intent " + intent.action)
        val startTfsIntent = Intent(context, ThermalFanService::class.java)
        when (intent.action) {
            "jp.co.draratro.mc.gamingfanservice.ACC_CONNECTED" -> {
                // A null or false flag means the service is not running, so a repeated connect
                // broadcast while it runs does nothing; startService failures are only logged.
                if (isAccConnected == false || isAccConnected == null) {
                    try {
                        context.startService(startTfsIntent)
                    } catch (ise: Exception) {
                        Log.e("onReceive: startService $ise")
                    }
                }
            }
            "jp.co.draratro.mc.gamingfanservice.ACC_DISCONNECTED" -> {
                // A null flag means the service was never started here, so a disconnect then does
                // nothing.
                if (isAccConnected == true) {
                    context.stopService(startTfsIntent)
                }
            }
        }
    }
}
