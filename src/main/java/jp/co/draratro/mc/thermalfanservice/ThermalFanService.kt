/*
 * Runs a sticky started service that brings up a MonitorManager thread, parses configuration,
 * binds through TFSBindManager and drives TfsStateMachine. onCreate sets the receiver flag, binds,
 * and runs init, which starts the monitor thread, waits for its handler, then passes the parsed
 * configuration and the bind manager's messenger to MonitorManager. onCreate then chooses
 * START_MODULE, or STOP_MODULE if init failed, and starts the state machine. Public methods post
 * the current use case to the monitor thread, forward changed fan speeds through the bind manager,
 * and look up per-use-case monitoring intervals. onDestroy clears the flag, sets
 * STOP_ACC_DISCONNECTED, unbinds and quits the monitor thread.
 */
package jp.co.draratro.mc.thermalfanservice

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.RemoteException
import jp.co.draratro.mc.thermalfanservice.bind.TFSBindManager
import jp.co.draratro.mc.thermalfanservice.configurationreader.ConfigurationReader
import jp.co.draratro.mc.thermalfanservice.monitormanager.MonitorManager
import jp.co.draratro.mc.thermalfanservice.statemachine.MonitorManagerStatus
import jp.co.draratro.mc.thermalfanservice.statemachine.START_MODULE
import jp.co.draratro.mc.thermalfanservice.statemachine.STOP_ACC_DISCONNECTED
import jp.co.draratro.mc.thermalfanservice.statemachine.STOP_MODULE
import jp.co.draratro.mc.thermalfanservice.statemachine.TfsState
import jp.co.draratro.mc.thermalfanservice.statemachine.TfsStateMachine
import jp.co.draratro.mc.thermalfanservice.statemachine.Usecase
import jp.co.draratro.mc.thermalfanservice.utils.AppConst
import jp.co.draratro.mc.thermalfanservice.utils.Logger

class ThermalFanService : Service() {
    //This block defines all the variables/objects needed for Thermal Fan Service
    companion object {
        /*********************Logger Object Creation *****************************/
        private val Log = Logger()
    }

    /**
     * Wait budget in milliseconds for the monitor handler. The init loop steps through 1..60000 by
     * 10 and sleeps 10 ms each time, so it polls up to 6000 times, about 60 s.
     */
    private val OneMinuteTimer: Int = 60 * 1000
    private val TenMilliSecDelay: Long = 10

    val mTfsStateMachine = TfsStateMachine(this)

    var mMonitorManagerHandler: Handler? = null
        private set

    private var mTfsBindManager: TFSBindManager? = null
    val mConfigurationReader: ConfigurationReader = ConfigurationReader(this)
    val monitorManager: MonitorManager = MonitorManager()

    /**
     * Reading tfsUsecase before onCreate assigns it throws UninitializedPropertyAccessException.
     */
    private lateinit var _tfsUsecase: Usecase
    var tfsUsecase: Usecase
        get() = _tfsUsecase
        set(newState) {
            _tfsUsecase = newState
        }

    var tfsUsecaseMonitoringInterval: Int? = null

    private var monitorManagerStatus: MonitorManagerStatus? = null

    var fanSpeed: Int = AppConst.DEFAULT_ROTATE
    /**
     * Null means nothing has been sent yet, so the first sendFanSpeed call always goes out.
     */
    var fanSpeedPrev: Int? = null

    var tfsState: TfsState
        get() = mTfsStateMachine.tfsState
        set(state) {
            mTfsStateMachine.tfsState = state
        }

    //Handler created to run post delayed tasks if needed
    val mainHandler = Handler(Looper.getMainLooper())

    /**** Service transfer functions *****/
    override fun onBind(intent: Intent): IBinder {
        //We do will not support binding now
        Log.d("onBind: should not be called")
        return null!!
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return START_STICKY //Returning this will make sure that TFS will be restarted when system is low on memory
    }

    override fun onCreate() {
        Log.d("onCreate: TFS Created")
        // The flag is set before any other setup, so a further connect broadcast during startup
        // does not call startService again.
        BootTriggerReceiver.setAccConnected(true)

        mTfsBindManager = TFSBindManager(this)
        // init reads the bind manager's tfsMessenger right after this call. If it is still null
        // then, init returns INIT_ERROR.
        mTfsBindManager?.bindService(this)//TODO introduce delay and retry for it

        val result = init()
        tfsUsecase = Usecase.STOP_MONITOR
        // START_MODULE is assigned first and replaced by STOP_MODULE only on INIT_ERROR.
        // startStateMachine runs from whichever state is current.
        tfsState = START_MODULE(this)
        if (result == AppConst.initStatus.INIT_ERROR) {
            Log.e("INIT ERROR!, Reconnect fan!")
            tfsState = STOP_MODULE(this)
        }
        mTfsStateMachine.startStateMachine()
        //Change this service lifetime in BootTriggerReceiver whenever we need reconnection to fan, as TFS will take care of this.
        super.onCreate()
    }

    override fun onUnbind(intent: Intent?): Boolean {
        Log.d("onUnbind: Shouldnt be called")
        //We will not support unbind now
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        Log.d("onDestroy: TFS destroyed")
        BootTriggerReceiver.setAccConnected(false)
        // The state changes before the service unbinds and before the monitor thread quits.
        tfsState = STOP_ACC_DISCONNECTED(this)
        mTfsBindManager?.unregisterListener()
        mTfsBindManager?.unbindService(this)
        monitorManager.quit()
        super.onDestroy()
    }

    fun sendFanSpeed() {
        // Skips repeats. For example, with prev 50 and speed 50 nothing is sent. With speed 60, 60
        // is sent and prev becomes 60.
        if ((fanSpeedPrev != null) && (fanSpeedPrev == fanSpeed)) {
            return
        }
        Log.d("sendFanSpeed: Fan speed to be sent to ACS: $fanSpeed")
        fanSpeedPrev = fanSpeed
        mTfsBindManager?.setFanSpeed(fanSpeed)
    }

        private fun init(): AppConst.initStatus {
        Log.i("init: in TFS Init")
        /*Handler initialization need to be called first*/monitorManager.start() //Starts the Monitor Manager Thread

        // wait up to 1 min for monitorManager handler to initialise
        for (i in 1..OneMinuteTimer step TenMilliSecDelay.toInt()) {
            // The wait runs inside onCreate, so service creation lasts as long as the loop. If 60
            // s pass with no handler, mMonitorManagerHandler stays null and init reports
            // INIT_ERROR.
            if (null != monitorManager.handler) {
                break
            }
            Thread.sleep(TenMilliSecDelay)
        }
        mMonitorManagerHandler = monitorManager.handler

        val resultConfig = mConfigurationReader.init() //Parses configuration file
        Log.d("init: Configuration reader initialized: $resultConfig")
        monitorManager.configFileData = mConfigurationReader.configFile
        monitorManager.TFSMessenger = mTfsBindManager?.tfsMessenger
        val result: AppConst.initStatus
        // All four must hold for INIT_DONE: a handler, successful parsing, non-null config data
        // and a messenger.
        if (mMonitorManagerHandler != null && resultConfig && monitorManager.configFileData != null && monitorManager.TFSMessenger != null) {
            result = AppConst.initStatus.INIT_DONE
            Log.d("init: Monitor Manager initialized")
        } else {
            result = AppConst.initStatus.INIT_ERROR
            Log.e("ERROR: mMonitorManagerHandler: " + mMonitorManagerHandler +
                ", resultConfig: " + resultConfig +
                " configFileData: " + monitorManager.configFileData +
                " TFSMessenger: " + monitorManager.TFSMessenger + " ")
        }

        return result
    }

    fun sendUsecase(): Boolean = try {
        if (mMonitorManagerHandler == null) {
            Log.e("sendUsecase: Handler is null!!")
            false
        } else {
            Log.d("sendUsecase: usecase " + tfsUsecase.ordinal)
            // The use case travels as its enum ordinal in the bundle, so reordering Usecase
            // changes the value the monitor thread receives.
            val msg: Message = Message.obtain(mMonitorManagerHandler, 301)
            val b: Bundle = Bundle()
            b.putInt("KeySetMMUsecase", tfsUsecase.ordinal)
            msg.data = b
            msg.sendToTarget()
            true
        }
    } catch (e: RemoteException) {
        Log.e("sendUsecase: $e")
        false
    }

    fun monitorStatusCheck(): MonitorManagerStatus? = monitorManagerStatus

    fun monitorStatusUpdate(status: Int) {
        // status is used as an index into MonitorManagerStatus.values(). Anything outside 0 until
        // the number of constants throws ArrayIndexOutOfBoundsException.
        monitorManagerStatus = MonitorManagerStatus.values()[status]
    }

    fun getUsecaseMonitoringInterval(): Int? {
        var interval: Int? = null
        // Only AUTO_MODE, DISPLAY_OFF and COMMON map to entry names, so other use cases get the
        // default. Every entry is scanned, and a later duplicate name overwrites an earlier match.
        // For example, DISPLAY_OFF with a "Display Off" entry of 500 returns 500.
        mConfigurationReader?.configFile?.usecaseInfo?.forEachIndexed { index, item ->
            if ((tfsUsecase == Usecase.AUTO_MODE) && (item.usecaseName == "Game Default")) {
                interval = mConfigurationReader?.configFile?.usecaseInfo?.get(index)?.intervalInfo?.monitoringInterval
            } else if ((tfsUsecase == Usecase.DISPLAY_OFF) && (item.usecaseName == "Display Off")) {
                interval = mConfigurationReader?.configFile?.usecaseInfo?.get(index)?.intervalInfo?.monitoringInterval
            } else if ((tfsUsecase == Usecase.COMMON) && (item.usecaseName == "Common")) {
                interval = mConfigurationReader?.configFile?.usecaseInfo?.get(index)?.intervalInfo?.monitoringInterval
            }
        }
        if (interval != null) {
            Log.d("getUsecaseMonitoringInterval: interval is: " + interval)
        } else {
            Log.w("getUsecaseMonitoringInterval: interval not read, taking 1 second")
            // The fallback applies when nothing matched or the matched entry had no interval.
            interval = 1000
        }
        return interval
    }
}
