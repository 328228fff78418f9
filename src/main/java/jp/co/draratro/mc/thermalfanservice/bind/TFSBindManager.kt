package jp.co.draratro.mc.thermalfanservice.bind

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import jp.co.draratro.mc.thermalfanservice.ThermalFanService
import jp.co.draratro.mc.thermalfanservice.utils.AbstractBindManager
import jp.co.draratro.mc.thermalfanservice.utils.Logger

/**
 * Binds to the fan service and exchanges Message objects with it in both directions.
 */
class TFSBindManager(thermalFanService: ThermalFanService) :
        AbstractBindManager(thermalFanService.applicationContext) {

    companion object {
        private val Log = Logger("TFS: TFSBindManager")
    }

    // Intent used to bind to GFS.
    override val intent = Intent().apply {
        // Package and class are both set, so the intent can only resolve to that one service
        // component.
        setPackage("jp.co.draratro.mc.gamingfanservice")
        setClassName("jp.co.draratro.mc.gamingfanservice",
                "jp.co.draratro.mc.gamingfanservice.GamingFanService")
    }

    // Establish connection at the beginning of the service binding.
    // It also defines callbacks for service binding
    // passed to bindService()
    override val connection = object : CommonConnection() {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The messenger to ACS is created before the reference is sent, because the reference
            // goes out over this connection.
            super.onServiceConnected(name, service)
            // bound to the Messenger given by ACS, able to message ACS.
            messenger = Messenger(service)
            Log.d("onServiceConnected: TFS bound to ACS")

            // call the function to send the TFS reference to ACS
            sendTFSReference()
        }

        // TFS does not wait for a reconnect. It unbinds and stops itself. Clearing the messenger
        // first makes unregisterListener skip sending.
        override fun onServiceDisconnected(name: ComponentName?) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            messenger = null
            val intent = Intent(thermalFanService.applicationContext,
                            ThermalFanService::class.java)
            unbindService(thermalFanService)
            thermalFanService.applicationContext.stopService(intent)
            Log.d("onServiceDisconnected: TFS unbound to ACS")
            super.onServiceDisconnected(name)
        }
    }

    /**
     * Assigned once in init. It is passed as replyTo so that ACS messages reach
     * IncomingMsgHandler.
     */
    var tfsMessenger: Messenger
        private set

    // Function to send the reference of TFS, i.e. tfsMessenger, to ACS.
    fun sendTFSReference() {
        //Send Message with TFS reference to ACS
        val msg = Message.obtain(null, 15)
        val data = Bundle()

        //Register with ACS for future calls
        data.putInt("KeyRegisterFanListener", 16)

        // Register and unregister use the same message code and client ID. They differ only in the
        // KeyRegisterFanListener value.
        data.putInt("KeyClientID", 2)
        msg.replyTo = tfsMessenger
        msg.data = data

        //Send the message to ACS after bind
        super.sendMsg(msg)
        Log.d("sendTFSReference: TFS Client callback sent to ACS!")
    }

    // Function to send the fan speed value to ACS.
    fun setFanSpeed(fanSpeed: Int) {
        // Send Fan Metric Data to ACS.
        val msg = Message.obtain(null, 27)
        val data = Bundle()

        data.putInt("KeyFanSpeed", fanSpeed)
        msg.data = data
        
        //Send the fan speed message to ACS.
        super.sendMsg(msg)
        Log.d("setFanSpeed: Sending Fan speed to ACS!")
    }

    // Function to unregister current listeners for TFS.
    fun unregisterListener() {
        //Unregister the listener only if bound and the messenger is available
        if (messenger != null && isBound != false) {
            val msg = Message.obtain(null, 15)
            val data = Bundle()

            // 0 = unregister current TFS listener
            data.putInt("KeyRegisterFanListener", 0)
            data.putInt("KeyClientID", 2)
            msg.replyTo = tfsMessenger

            msg.data = data
            //Send the message to unregister listening to ACS.
            super.sendMsg(msg)
            Log.d("unregisterListener: unregister current TFS listener")
        }
        else {
            Log.d("unregisterListener: GFS is not bound or messenger unavailable hence no need of unregistering listener")
        }
    }

    /**
     * The property has no initializer, so it must be assigned here before any send uses it as
     * replyTo.
     */
    init {
        // Create the TFS messenger using incomingMsgHandler
        tfsMessenger = Messenger(IncomingMsgHandler(thermalFanService))
    }
}
