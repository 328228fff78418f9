/*
 * Binds to the service named by a subclass's intent and sends Messages to it through a Messenger.
 * The connection callbacks record the bind state in isBound, which the bind, unbind and send
 * methods all read. This class only reads messenger; until a subclass assigns it, sendMsg asks for
 * a bind and drops the message.
 */
package jp.co.draratro.mc.thermalfanservice.utils

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException

abstract class AbstractBindManager (
    private val context: Context
) {

    abstract val intent: Intent
    protected abstract val connection: CommonConnection
    /**
     * Null means no connection result yet: bindService treats null as not bound, while
     * unbindService treats it as possibly bound.
     */
    protected var isBound: Boolean? = null
    protected var messenger: Messenger? = null

    fun bindService(context: Context) {
        Log.d("bindService $isBound")
        if (isBound == true) return
       try{
           context.bindService(
               intent,
               connection,
               Context.BIND_AUTO_CREATE
           )
       }catch(ex: Exception){
           Log.e("$ex")
       }
    }

    fun unbindService(context: Context) {
        Log.d("unbindService $isBound")
        // The finally block sets false even when unbinding throws, so the next bindService call is
        // not skipped.
        if (isBound != false) {
            try {
                context.unbindService(connection)
            }catch(ex: Exception){
                Log.e("$ex")
            }
            finally {
                isBound = false
            }
        }
    }

    protected fun sendMsg(msg: Message){
        if (messenger == null || isBound == false){
            Log.w("tried to send message but messenger is null, messenger = $messenger and isBound = $isBound")
            // The message is dropped, not queued, and the bind uses the constructor context rather
            // than a caller's.
            bindService(context)
            return
        }
        try {
            messenger?.send(msg)
        } catch (e: RemoteException) {
            Log.e("$e")
            bindService(context)
        }
    }

    /**
     * Subclass overrides must call super, or isBound stops following the connection.
     */
    abstract inner class CommonConnection: ServiceConnection {
        override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
            isBound = true
        }

        override fun onServiceDisconnected(className: ComponentName?) {
            isBound = false
        }
    }

    companion object {
        private val Log = Logger("TFS: BindManager")
    }
}
