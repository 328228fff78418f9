/*
 * Runs a fan-control loop on its own high-priority looper thread. A start task clears the
 * remembered thresholds, picks the configured use-case entry and posts MainProcessing.
 * MainProcessing reads the devices and maps each thermistor reading and the wattage through its
 * threshold table to a rotate level. It then sends the largest level through TFSMessenger. A
 * level, once chosen, is kept until its reading falls below that level's clear value, and speed
 * drops are further held back by a hysteresis counter.
 */
package jp.co.draratro.mc.thermalfanservice.monitormanager

import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.os.Messenger
import android.os.SystemClock

import java.util.Collections

import jp.co.draratro.mc.thermalfanservice.configurationreader.ConfigFileData
import jp.co.draratro.mc.thermalfanservice.configurationreader.ThermistorInfoItem
import jp.co.draratro.mc.thermalfanservice.configurationreader.ThresholdInfoItem
import jp.co.draratro.mc.thermalfanservice.configurationreader.UsecaseInfoItem
import jp.co.draratro.mc.thermalfanservice.statemachine.MonitorManagerStatus
import jp.co.draratro.mc.thermalfanservice.statemachine.Usecase
import jp.co.draratro.mc.thermalfanservice.utils.AppConst
import jp.co.draratro.mc.thermalfanservice.utils.Logger

import kotlin.reflect.KMutableProperty0

class MonitorManager : HandlerThread("TFS: MonitorManager", Thread.MAX_PRIORITY) {
    private var monitorManagerStatus: MonitorManagerStatus? = null
    /**
     * Created in onLooperPrepared, so it is null until the looper is ready; posts made before then
     * are skipped by the safe calls.
     */
    var handler: Handler? = null
        private set
    var configFileData: ConfigFileData? = null
    /**
     * Number of further non-rising judgements to skip before the speed may drop again; reloaded
     * from the hysteresis interval each time a drop is sent.
     */
    private var mHysteresisCnt = 0
    var mUsecaseInfo: UsecaseInfoItem? = null
    private var fanSpeed = AppConst.DEFAULT_ROTATE
    var TFSMessenger: Messenger? = null
    var mWattagePrevThresholdInfo: ThresholdInfoItem? = null
    /**
     * One remembered threshold entry per thermistor, by index in the use case's thermistor list,
     * with null meaning no level is held. It is cleared on each start and refilled with nulls by
     * MainProcessing.
     */
    var mTempPrevThresholdInfo: MutableList<ThresholdInfoItem?> = ArrayList()
    /**
     * A list element cannot be passed as a KMutableProperty0, so MainProcessing copies each entry
     * here, lets calculationLogic update it, then writes it back.
     */
    var mTempPrevThresholdInfoUpdater: ThresholdInfoItem? = null
    private val monitorDeviceInfo = MonitorDeviceInfo(this)
    var usecase: Usecase? = null
    /**
     * Read by index for each configured thermistor, so it must hold at least as many entries as
     * that list.
     */
    var currentTemp: MutableList<Int> = mutableListOf(AppConst.DEFAULT_TEMPERATURE)
    var currentWattage: Int = AppConst.DEFAULT_WATTAGE

    override fun onLooperPrepared() {
        Log.d("Inside on onLooperPrepared on monitor manager")
        handler = MonitorManagerHandler(this)
    }

    override fun quit(): Boolean {
        Log.d("Quitting MonitorManager thread!")
        monitorDeviceInfo.clearThermalZoneHashMap()
        return super.quit()
    }

    private fun setReadPathError() {
        monitorManagerStatus = MonitorManagerStatus.READ_PATH_ERROR
        setStatusCallback()
    }

    private fun setStatusCallback() {
        try {
            // Message 302 carries the status ordinal in arg1; any exception from sending is only
            // logged.
            val msg = monitorManagerStatus?.ordinal?.let { Message.obtain(null, 302, it, 0) }
            if (null != TFSMessenger)
                TFSMessenger?.send(msg)
        } catch (e: Exception) {
            Log.e("setStatusCallback: $e")
        }
    }


    /**
     * Maps usecase to an entry by name: AUTO_MODE to "Game Default", DISPLAY_OFF to "Display Off",
     * COMMON to "Common". Every entry is scanned, so the last matching name wins. Any other
     * usecase, no match, or missing config gives null, and startMonitorManager then reports a
     * start error.
     */
    fun getUsecaseInfo(): UsecaseInfoItem? {
        var usecaseInfoItem: UsecaseInfoItem? = null
        configFileData?.usecaseInfo?.let { usecaseInfoList ->
            for (usecaseInfoItemTmp in usecaseInfoList) {
                if (usecase == Usecase.AUTO_MODE && usecaseInfoItemTmp.usecaseName == "Game Default") {
                    Log.d("getUsecaseInfo: AUTO_MODE usecase")
                } else if (usecase == Usecase.DISPLAY_OFF && usecaseInfoItemTmp.usecaseName == "Display Off") {
                    Log.d("getUsecaseInfo: DISPLAY_OFF usecase")
                } else if (usecase == Usecase.COMMON && usecaseInfoItemTmp.usecaseName == "Common") {
                    Log.d("getUsecaseInfo: COMMON usecase")
                } else {
                    continue
                }
                usecaseInfoItem = usecaseInfoItemTmp
            }
        }
        return usecaseInfoItem
    }

    private fun judgeFanSpeed(newRotateTempList: List<Int>, newRotateWattage: Int) {
        // The fan follows whichever source asks for the most: the hottest thermistor or the
        // wattage. With no thermistor configured, the wattage alone decides.
        val newRotate = if (newRotateTempList.isNotEmpty() && Collections.max(newRotateTempList) > newRotateWattage) {
            Collections.max(newRotateTempList)
        } else {
            newRotateWattage
        }
        Log.d("judgeFanSpeed: new fan speed: $newRotate")
        val hysteresisInterval = getHysteresisInterval()
        // A rise is sent at once; anything else, including an unchanged level, goes through the
        // counter. With interval 3 and the counter at 0, a lower level is sent and the counter set
        // to 3. The next three non-rising judgements only count down to 0, and the fourth sends
        // again. A rise does not reset the counter.
        if (newRotate > fanSpeed) {
            // case 1
            Log.d("judgeFanSpeed: case 1: new fan speed > prev fan speed")
            updateFanSpeed(newRotate)
        } else {
            // case 2
            Log.d("judgeFanSpeed: case 2: new fan speed < prev fan speed")
            if (hysteresisInterval == 0) {
                // case 2-A
                Log.d("judgeFanSpeed: case 2-A: hysteresis interval zero")
                updateFanSpeed(newRotate)
            }
            else if (mHysteresisCnt == 0) {
                // case 2-B
                Log.d("judgeFanSpeed:  case 2-B: hysteresis count zero")
                mHysteresisCnt = hysteresisInterval
                updateFanSpeed(newRotate)
            }
            else {
                // case 2-C
                mHysteresisCnt--
                Log.d("judgeFanSpeed: case 2-C: hysteresis count: " + mHysteresisCnt + ", fan speed not updated")
            }
        }
    }

    private fun getHysteresisInterval(): Int {
        // Missing use-case or interval info counts as 0, letting every drop through at once.
        return mUsecaseInfo?.intervalInfo?.hysteresisInterval ?: 0
    }

    /**
     * The speed is stored before sending, so later judgements compare against it even when no
     * messenger is set.
     */
    private fun updateFanSpeed(fanSpeed: Int) {
        this.fanSpeed = fanSpeed
        Log.i("updateFanSpeed: ${this.fanSpeed}, fan speed sent to TFS")
        val updateFanSpeedMsg = Message.obtain(null, 303)
        val msgBundle = Bundle()
        msgBundle.putInt("KeySetMMFanSpeed", this.fanSpeed)
        updateFanSpeedMsg.data = msgBundle
        TFSMessenger?.send(updateFanSpeedMsg)
    }

    /**
     * The remembered entry is reached through prevInfo, so the caller's field is updated in place.
     * With no usecase or no table, the default level is returned and the remembered entry is left
     * untouched. When no entry applies, the default level is returned and null is remembered.
     */
    private fun calculationLogic(currentVal: Int, threshold: List<ThresholdInfoItem>?, prevInfo: KMutableProperty0<ThresholdInfoItem?>): Int {
        if (usecase == null) {
            return AppConst.DEFAULT_ROTATE
        }
        if (threshold == null) {
            return AppConst.DEFAULT_ROTATE
        }
        var newInfo = checkHighestThreshold(currentVal, threshold)
        newInfo = comparePrevThreshold(currentVal, newInfo, prevInfo.get())
        Log.d("comparePrevThreshold: Final threshold table: threshold:${newInfo?.threshold}")
        prevInfo.set(newInfo)
        val newRotate = newInfo?.rotateLevel ?: AppConst.DEFAULT_ROTATE
        Log.d("calculationLogic: rotate speed: $newRotate")
        return newRotate
    }

    /**
     * Expects a non-empty table. Starting from the first entry, it moves to any entry the value
     * reaches whose threshold is higher than the current pick. It returns null if the value does
     * not reach the final pick. Example: table 40, 60, 80 and value 65 gives 60; value 30 gives
     * null.
     */
    private fun checkHighestThreshold(currentVal: Int, threshold: List<ThresholdInfoItem>): ThresholdInfoItem? {
        var newInfo = threshold[0]
        for (thresholdInfoItem in threshold) {
            if (currentVal >= thresholdInfoItem.threshold) {
                // Check for highest threshold
                Log.d("checkHighestThreshold: " + thresholdInfoItem.threshold + " " + currentVal)
                if (thresholdInfoItem.threshold > newInfo.threshold) {
                    newInfo = thresholdInfoItem
                }
            }
        }
        if (currentVal >= newInfo.threshold) {
            Log.d("checkHighestThreshold: Final threshold ${newInfo.threshold}")
        } else {
            Log.d("checkHighestThreshold: Final threshold is null")
            return null
        }
        return newInfo
    }

    /**
     * Holds a higher level until the reading drops below its clear value. Example: remembered
     * threshold 60 with clear 55 and a new pick of 40 keeps 60 at reading 57 but uses 40 at
     * reading 54. With no new pick, the same test keeps or drops the remembered entry. A pick at
     * or above the remembered one always wins.
     */
    private fun comparePrevThreshold(currentVal: Int, newInfo: ThresholdInfoItem?, prevInfo: ThresholdInfoItem?): ThresholdInfoItem? {
        if (prevInfo == null) {
            return newInfo
        }
        if (newInfo == null) {
            return checkThresholdClear(currentVal, prevInfo)
        }
        if (prevInfo.threshold > newInfo.threshold) {
            return checkThresholdClear(currentVal, prevInfo) ?: newInfo
        }
        return newInfo
    }

    private fun checkThresholdClear(currentVal: Int, prevInfo: ThresholdInfoItem): ThresholdInfoItem? {
        return if (prevInfo.thresholdClear > currentVal) {
            Log.d("checkThresholdClear: Final threshold is null")
            null
        } else {
            Log.d("checkThresholdClear: Final threshold is ${prevInfo.threshold}")
            prevInfo
        }
    }

    inner class startMonitorManager : Runnable {
        override fun run() {
            try {
                Log.i("inside Monitor Manager init $usecase")
                if (configFileData == null && TFSMessenger != null) {
                    Log.e("configData null")
                    setStartError()
                    return
                }
                Log.i("startMonitorManager: configFileData Received = " + configFileData?.devicePathInfo?.thermistorPath)

                // Levels held by a previous run must not carry into the new use case.
                mWattagePrevThresholdInfo = null
                mTempPrevThresholdInfo.clear()

                monitorDeviceInfo.setConfigFile(configFileData)
                mUsecaseInfo = getUsecaseInfo()
                // Status is reported before device init, and the first MainProcessing is posted
                // through the handler so it runs on this looper.
                if (mUsecaseInfo != null) {
                    monitorManagerStatus = MonitorManagerStatus.MONITOR_DEVICE
                    setStatusCallback()
                    monitorDeviceInfo.init()
                    handler?.post(MainProcessing())
                } else {
                    setStartError()
                }
            } catch (e: NullPointerException) {
                Log.e("startMonitorManager: $e")
                setStartError()
            }
        }

        private fun setStartError() {
            monitorManagerStatus = MonitorManagerStatus.START_ERROR
            Log.e("setStartError: error!")
            setStatusCallback()
        }
    }

    inner class MainProcessing : Runnable {
        override fun run() {
            // A failed read reports READ_PATH_ERROR on every failing cycle but still schedules the
            // next one, so monitoring resumes once reads succeed.
            if (!monitorDeviceInfo.readDeviceInfo()) {
                setReadPathError()
                Log.e("main processing: Unable to read values!")
            } else {
                if (monitorManagerStatus != MonitorManagerStatus.MONITOR_DEVICE) {
                    monitorManagerStatus = MonitorManagerStatus.MONITOR_DEVICE
                    setStatusCallback()
                }
                Log.d("main processing: run: temp: " + currentTemp + " wattage: " + currentWattage)

                val thermistorInfoItemList: List<ThermistorInfoItem>? = getTempThermistorInfo()
                val wattageThresholdInfoList: List<ThresholdInfoItem>? = getWattageThresholdInfo()
                // Sized once after each start, with one null per configured thermistor, so every
                // index below has a slot.
                if (mTempPrevThresholdInfo.isEmpty()) {
                    mTempPrevThresholdInfo = ArrayList<ThresholdInfoItem?>(thermistorInfoItemList?.size ?: 0).apply {
                        repeat(thermistorInfoItemList?.size ?: 0) { add(null) }
                    }
                }
                val newRotateTempList: MutableList<Int> = ArrayList()

                // MainProcessing() - Calculating new fan speed for each thermistor
                if (thermistorInfoItemList != null) {
                    for ((index, thermistorInfoItem) in thermistorInfoItemList.withIndex()) {
                        mTempPrevThresholdInfoUpdater = mTempPrevThresholdInfo[index]
                        newRotateTempList.add(calculationLogic(currentTemp[index], thermistorInfoItem.thresholdInfo, this@MonitorManager::mTempPrevThresholdInfoUpdater))
                        mTempPrevThresholdInfo[index] = mTempPrevThresholdInfoUpdater
                    }
                }

                // MainProcessing() - Calculting new fan speed for wattage
                val newRotateWattage = calculationLogic(currentWattage, wattageThresholdInfoList, this@MonitorManager::mWattagePrevThresholdInfo)
                Log.d("main processing: $newRotateTempList $newRotateWattage")

                // MainProcessing() - Judging fan speed
                judgeFanSpeed(newRotateTempList, newRotateWattage)
            }
            // The loop ends once usecase becomes STOP_MONITOR or the interval is null. Otherwise
            // the next run is posted that many milliseconds ahead on the uptime clock.
            val interval = getMonitoringInterval()
            if ((usecase != Usecase.STOP_MONITOR) && interval != null) {
                handler?.postAtTime(MainProcessing(), SystemClock.uptimeMillis() + interval)
            }
        }

        private fun getMonitoringInterval(): Int? {
            // Without use-case or interval info the loop falls back to 1000 ms.
            val intervalInfo = mUsecaseInfo?.intervalInfo ?: return 1000
            return intervalInfo.monitoringInterval
        }

        private fun getWattageThresholdInfo(): List<ThresholdInfoItem>? {
            return mUsecaseInfo?.wattageInfo?.thresholdInfo
        }

        private fun getTempThermistorInfo(): List<ThermistorInfoItem>? {
            return mUsecaseInfo?.thermistorInfo
        }
    }

    companion object {
        private val Log = Logger("TFS: MonitorManager")
    }
}
