/*
 * Samples the device's thermistor temperatures and its battery and USB power from sysfs paths
 * named in the configuration, and passes the results to MonitorManager. setConfigFile has to run
 * first, because each reader reaches the lateinit configuration inside a try block and fails there
 * until it is set. findThermalZone maps each zone's type text to its thermal_zone directory name,
 * caches that map in thermalZoneHashMap, and picks the zones whose types the use case lists.
 * checkThermalZoneInfo accepts the list only when its size equals the use case's thermistor count.
 * readDeviceInfo then refreshes currentDeviceValue, computes net wattage and smooths it with a
 * queue-based moving average.
 */
package jp.co.draratro.mc.thermalfanservice.monitormanager

import java.io.File
import java.io.FilenameFilter
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedList
import java.util.Queue

import jp.co.draratro.mc.thermalfanservice.configurationreader.ConfigFileData
import jp.co.draratro.mc.thermalfanservice.utils.AppConst
import jp.co.draratro.mc.thermalfanservice.utils.Logger

/**
 *
 * Reads all device info to compute the current temperature and wattage
 *
 */
class MonitorDeviceInfo(private val monitorManager: MonitorManager) {

    companion object {
        private val Log = Logger("TFS: MonitorDeviceInfo")
    }

    private lateinit var configFileData: ConfigFileData

    /**
     * Directory names of the zones chosen for the use case, in the order of its thermistor list;
     * null after findThermalZone throws.
     */
    private var thermalZoneList: List<String>? = null
    /**
     * Maps each zone's type text to its directory name, and is rebuilt only when the count of
     * thermal_zone entries differs from the map's size.
     */
    private var thermalZoneHashMap = HashMap<String, String>()

    /**
     * Recent raw wattages in watts, with the oldest at the head.
     */
    private var wattageMovingAverageBuffer: Queue<Double> = LinkedList()

    // Last values read from the thermal and wattage sysfs nodes
    private val currentDeviceValue = object {
        // Holds one reading per zone in thermalZoneList, in the same order, taken as-is from each
        // zone's temp file.
        var temperature: MutableList<Int> = mutableListOf(0)
            private set

        // Values are divided by 1,000,000 on read, so a file value of 500000 is stored as 0.5, and
        // each keeps its last value when its read fails.
        var batteryCurrent: Double = 0.0
        var batteryVoltage: Double = 0.0
        var usbCurrent: Double = 0.0
        var usbVoltage: Double = 0.0
    }

    /**
     * A null argument is ignored, which keeps any configuration stored earlier.
     */
    fun setConfigFile(configFileData: ConfigFileData?) {
        configFileData?.let {
            this.configFileData = it
        }
    }

    /**
     * Fails on a zone count mismatch or an unreadable zone temperature; the wattage reader always
     * returns true.
     */
    fun init(): Boolean {
        Log.i("MonitorDeviceInfo called for usecase: ${monitorManager.usecase} ")
        // Updates the instance of thermal zone list
        thermalZoneList = findThermalZone()

        // A null zone list counts as size 0, so it passes only when the use case lists no
        // thermistors.
        if (!checkThermalZoneInfo()) {
            Log.e("init: thermal zones not fetched properly.")
            return false
        }
        Log.i("MonitorDeviceInfo: init: Thermal Zone read for ${monitorManager.usecase} is $thermalZoneList")

        // The && skips the wattage read when the temperature read fails, and nothing is handed to
        // MonitorManager here.
        return readThermalItemVal() && readWattageInfoItemVal()
    }

    /**
     * Makes findThermalZone rebuild the type-to-directory map the next time it runs, because an
     * empty map's size differs from any non-zero count of zone entries.
     */
    fun clearThermalZoneHashMap() {
        Log.d("clearThermalZoneHashMap: thermal zone hash map cleared")
        thermalZoneHashMap.clear()
    }

    /**
     * Rediscovers zones once when the current list does not match the use case's thermistor count;
     * a second mismatch returns false and leaves MonitorManager unchanged.
     */
    fun readDeviceInfo(): Boolean {
        if (checkThermalZoneInfo().not()) {
            thermalZoneList = findThermalZone()
            if (checkThermalZoneInfo().not()) {
                Log.e("readDeviceInfo: thermal zones not fetched properly.")
                return false
            }
        }
        // Values reach MonitorManager only on success; after a thermal failure the temperature
        // list may be partial.
        if (readThermalItemVal() && readWattageInfoItemVal()) {
            // Pass current temperature and wattage to the monitor manager.
            monitorManager.currentTemp = currentDeviceValue.temperature
            // Wattage is in watts here and reaches MonitorManager as whole milliwatts, so 2.5 W
            // becomes 2500.
            monitorManager.currentWattage = wattageMovingAverage(calculateWattage(), getMovingAverage())
            Log.d("readDeviceInfo: Temperature: ${monitorManager.currentTemp}; Wattage: ${monitorManager.currentWattage}")
            return true
        } else {
            Log.w("readDeviceInfo: read failed for thermal and wattage sysfs")
            return false
        }
    }

    /**
     * A missing use case or interval yields 0, which makes wattageMovingAverage report the raw
     * reading.
     */
    private fun getMovingAverage(): Int = monitorManager.mUsecaseInfo?.intervalInfo?.movingAverageInterval ?: 0

    /**
     * Reads the four values in a fixed order; a missing path or unparsable text throws and stops
     * there, so values read before it are updated and the rest keep their previous values,
     * initially 0.0. Returns true in every case, so a failed wattage read never fails init or
     * readDeviceInfo.
     */
    private fun readWattageInfoItemVal(): Boolean {
        try {
            val currentPathBattery = configFileData.devicePathInfo?.wattagePath?.battery?.currentPath
            currentDeviceValue.batteryCurrent = File(currentPathBattery).readText().trim().toDouble() / 1000000

            val voltPathBattery = configFileData.devicePathInfo?.wattagePath?.battery?.voltagePath
            currentDeviceValue.batteryVoltage = File(voltPathBattery).readText().trim().toDouble() / 1000000

            val currentPathUSB = configFileData.devicePathInfo?.wattagePath?.uSB?.currentPath
            currentDeviceValue.usbCurrent = File(currentPathUSB).readText().trim().toDouble() / 1000000

            val voltPathUSB = configFileData.devicePathInfo?.wattagePath?.uSB?.voltagePath
            currentDeviceValue.usbVoltage = File(voltPathUSB).readText().trim().toDouble() / 1000000

            Log.d("readWattageInfoItemVal: battery I=${currentDeviceValue.batteryCurrent} V=${currentDeviceValue.batteryVoltage}")
            Log.d("readWattageInfoItemVal: USB I=${currentDeviceValue.usbCurrent} V=${currentDeviceValue.usbVoltage}")
        } catch (exception: Exception) {
            Log.e("readWattageInfoItemVal: WattageInfo not read, setting default/previous values, $exception")
            Log.d("readWattageInfoItemVal: set default/previous values: battery I=${currentDeviceValue.batteryCurrent} V=${currentDeviceValue.batteryVoltage}")
            Log.d("readWattageInfoItemVal: set default/previous values: USB I=${currentDeviceValue.usbCurrent} V=${currentDeviceValue.usbVoltage}")
        }
        return true
    }

    /**
     * Reads each zone's temp file under the configured thermistor directory, in thermalZoneList
     * order; a null list leaves the temperature list empty and still returns true.
     */
    private fun readThermalItemVal(): Boolean {
        try {
            val thermistorPath = configFileData.devicePathInfo?.thermistorPath
            // The list is cleared first, so after a failure it holds only the zones read before
            // it, and false is returned so that the short list is not used.
            currentDeviceValue.temperature.clear()
            thermalZoneList?.let { zoneList ->
                for (zone in zoneList) {
                    if (zone == null) {
                        Log.w("readThermalItemVal: no thermal zone found")
                        currentDeviceValue.temperature.add(AppConst.DEFAULT_TEMPERATURE)
                        return true
                    }
                    // A thermistorPath of P and the zone thermal_zone3 give the path
                    // P/thermal_zone3/temp.
                    val temp = "$thermistorPath/$zone/temp"
                    currentDeviceValue.temperature.add(File(temp).readText().trim().toInt())
                    Log.d("readThermalItemVal: Temperature value ${currentDeviceValue.temperature}")
                }
            }
        } catch (exception: Exception) {
            Log.e("readThermalInfoItemVal: ThermalInfo not read, $exception")
            Log.d("readThermalInfoItemVal: values read before the failure: Temperature value: ${currentDeviceValue.temperature}")
            return false
        }
        return true
    }

    /**
     * Check if the thermal zone are read properly and set the flag accordingly.
     */
    private fun checkThermalZoneInfo(): Boolean {
        // A missing use case or thermistor list counts as 0 expected zones.
        val size = if (monitorManager.mUsecaseInfo != null && monitorManager.mUsecaseInfo?.thermistorInfo != null) {
            monitorManager.mUsecaseInfo?.thermistorInfo!!.size
        } else {
            0
        }
        // Parsed as (thermalZoneList?.size ?: 0) == size, because the elvis operator binds more
        // tightly than ==.
        return thermalZoneList?.size ?: 0 == size
    }

    /**
     * This function reads the "thermal_zone?*" from the sysfs
     * and checks with the information provided in the json file.
     */
    private fun findThermalZone(): List<String>? {
        // If listFiles returns null, as for a missing directory, reading its size throws and the
        // method returns null.
        try {
            val thermistorPath = configFileData.devicePathInfo?.thermistorPath

            val thermalZone = mutableListOf<String>()
            val thermistorInfoList = ArrayList<String>()
            // Collects the types the use case asks for, in its order, and skips entries without a
            // name.
            monitorManager.mUsecaseInfo?.thermistorInfo?.forEach {
                it.name?.let { name -> thermistorInfoList.add(name) }
            }

            /**
            thermal_zone[1-9]?[0-9] --> thermal_zone0, thermal_zone10 ...
            */
            val thermalZoneRegex = Regex("thermal_zone[1-9]?[0-9]")
            val thermalZones = File(thermistorPath).listFiles(
                FilenameFilter { file, s
                    ->
                    thermalZoneRegex.containsMatchIn(s)
                }
            )
            Log.d("findThermalZone: files size: ${thermalZones.size} and thermalZoneHashMap size : ${thermalZoneHashMap.size}")
            // The size check is the only staleness test, so a changed zone with the same entry
            // count goes unnoticed until clearThermalZoneHashMap empties the map.
            if (!(thermalZones.size == thermalZoneHashMap.size)) { // hash map not yet initialised or out of date.
                Log.d("findThermalZone: thermalZoneHashMap first initialization or not initialized properly")
                thermalZoneHashMap.clear()
                for (entry in thermalZones) {
                    val file = File(entry.path + "/type")
                    // A zone without a readable type file stays out of the map, and a repeated
                    // type text overwrites the earlier entry; either case keeps the map smaller
                    // than the zone count, so it is rebuilt on every call.
                    if (file.canRead()) {
                        val thermistorTypeText = file.readText().trim()
                        val thermistorTypeValue = entry.name
                        thermalZoneHashMap.put(key = thermistorTypeText, value = thermistorTypeValue)
                    }
                }
                Log.d("findThermalZone: thermalZoneHashMap = $thermalZoneHashMap")
            } else {
                Log.d("findThermalZone: thermalZoneHashMap already initialized")
            }

            // A requested type with no zone is skipped, so the returned list comes out short and
            // checkThermalZoneInfo rejects it.
            for (zoneType in thermistorInfoList) {
                if (thermalZoneHashMap.containsKey(zoneType)) {
                    val zoneInfo: String = thermalZoneHashMap[zoneType] ?: continue
                    thermalZone.add(zoneInfo)
                }
            }
            Log.d("findThermalZone: Thermal Zone List $thermalZone")
            return thermalZone
        } catch (exception: Exception) {
            Log.e("findThermalZone: failed, $exception")
        }
        return null
    }

    /**
     * USB power minus battery power in watts; USB at 5 V and 1 A with battery at 0.8 A and 4 V
     * gives 5.0 − 3.2 = 1.8.
     */
    private fun calculateWattage(): Double {
        val wattage = (currentDeviceValue.usbVoltage * currentDeviceValue.usbCurrent) - (currentDeviceValue.batteryCurrent * currentDeviceValue.batteryVoltage)
        Log.d("calculateWattage: Calculated wattage: $wattage")
        return wattage
    }

    /**
     * Keep moving average support.
     * If interval is < 2 we report raw data.
     * For any interval >= 2, we have moving average.
     */
    private fun wattageMovingAverage(newElement: Double, interval: Int): Int {
        // This branch leaves the buffer alone, so old samples stay in it if the interval later
        // rises to 2 or more.
        if (interval < 2) {
            val result = (newElement * 1000).toInt()
            Log.d("wattageMovingAverage: Result when interval is < 2: $result")
            return result
        }
        wattageMovingAverageBuffer.add(newElement)
        // Removes at most one element per call, so a buffer built under a larger interval stays
        // longer than a new, smaller one. With interval 3 and samples 1.0, 2.0, 3.0, 4.0, the
        // buffer holds 2.0, 3.0, 4.0 and the result is 3000.
        if (wattageMovingAverageBuffer.size > interval)
            wattageMovingAverageBuffer.remove()
        val elements = wattageMovingAverageBuffer.asSequence()
        val average = elements.sum() / wattageMovingAverageBuffer.size
        // toInt truncates toward zero, so an average of 1.2345 W gives 1234.
        val result = (average * 1000).toInt()
        Log.d("wattageMovingAverage: Result when interval is > 2: $result")
        return result
    }
}
