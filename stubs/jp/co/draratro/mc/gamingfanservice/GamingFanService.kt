// Stand-in for the accessory's fan service, which can't run here: a Handler behind a Messenger
// that keeps the listener registered with message 15, prints the fan speed sent with message 27
// as the speed it sets on the fan, and sends thermal modes (105) to the listener.
package jp.co.draratro.mc.gamingfanservice

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger

class GamingFanService : Handler(Looper.getMainLooper()) {

    val messenger = Messenger(this)
    private var listener: Messenger? = null

    override fun handleMessage(msg: Message) {
        when (msg.what) {
            15 -> listener = if (msg.data.getInt("KeyRegisterFanListener") == 16) msg.replyTo else null
            27 -> println("GamingFanService: fan speed set to ${msg.data.getInt("KeyFanSpeed")}")
        }
    }

    fun sendThermalMode(mode: Int) {
        val msg = Message.obtain(null, 105)
        msg.data = Bundle().apply { putInt("KeyThermalMode", mode) }
        listener?.send(msg)
    }
}
