/*
 * Loads the device config once through init, then checks that the thermistor file it names exists.
 * On a userdebug build where the file under /product/etc exists, that file is read first, and a
 * missing file or malformed JSON falls back to the bundled raw resource; otherwise only the raw
 * resource is read. init returns true only when a config was parsed and the thermistor file
 * exists. configFile reads a lateinit field, so it throws UninitializedPropertyAccessException
 * until a read has succeeded.
 */
package jp.co.draratro.mc.thermalfanservice.configurationreader

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.io.BufferedReader
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStreamReader
import java.util.stream.Collectors
import jp.co.draratro.mc.thermalfanservice.R
import jp.co.draratro.mc.thermalfanservice.ThermalFanService
import jp.co.draratro.mc.thermalfanservice.utils.Logger
import jp.co.draratro.mc.thermalfanservice.utils.SystemProperties
import kotlin.io.AccessDeniedException

class ConfigurationReader (private val thermalFanService: ThermalFanService){

    companion object {
        private val Log = Logger("TFS: ConfigurationReader")
    }

    private val debugFilePath = "/product/etc/tfs_config.json"
    private val buildType = SystemProperties.get("ro.build.type", "null")

    /**
     * Computed once at construction, so a debug file created later is not picked up.
     */
    private var isDebug = (buildType == "userdebug" && File(debugFilePath).exists())
    private lateinit var configFileData: ConfigFileData

    // To be called once to read config file and check thermistor path
    fun init(): Boolean {
        Log.d("init: build variant $buildType")
        // The && short-circuits, so checkThermistorPath runs only after a successful read has set
        // the lateinit configFileData.
        return (if (isDebug) readDebugFile() else readConfigFile()) && checkThermistorPath()
    }

    // Function to check provided thermistor path's validity
    private fun checkThermistorPath(): Boolean {
        // A missing or unset path is thrown as FileNotFoundException, so it gives false too.
        return try {
            val thermistorPath = configFileData.devicePathInfo?.thermistorPath ?: throw FileNotFoundException("thermistor_path not set")
            // Only existence is checked; the file is not opened here.
            if (File(thermistorPath).exists()) {
                Log.i("Thermistor File check complete")
            } else {
                throw FileNotFoundException(thermistorPath)
            }
            true
        } catch (e: FileNotFoundException) {
            Log.e("Thermistor File check failed")
            false
        } catch (e: AccessDeniedException) {   // if TFS doesnt have permission to access file.
            Log.e("Access denied for thermistor file, $e")
            false
        }
    }

    // If isDebug is set, external source path location to find json config file
    private fun readDebugFile(): Boolean {
        // A debug-read failure returns the bundled file's result, so init can still succeed with
        // the bundled config.
        return try {
            Log.d("Reading debug config file...")
            val jsonString = File(debugFilePath).readText()
            configFileData = Gson().fromJson(jsonString, ConfigFileData::class.java)
            Log.i("Debug file read success")
            true
        } catch (e: FileNotFoundException) {
            Log.e("JSON file not found(debug), $e")
            readConfigFile()
        } catch (e: JsonSyntaxException) {
            Log.e("JSON incorrect format(debug), $e")
            readConfigFile()
        }
    }

    // Function to read the bundled config file which contains device specific
    // sysfs paths
    private fun readConfigFile(): Boolean {
        return try {
            Log.d("Reading config file...")
            val jsonStream = thermalFanService.applicationContext.resources.openRawResource(R.raw.tfs_config)
            // use closes the reader and the raw stream, and lines are joined with newlines before
            // parsing.
            val jsonString = BufferedReader(InputStreamReader(jsonStream)).use { it.lines().collect(Collectors.joining("\n")) }
            configFileData = Gson().fromJson(jsonString, ConfigFileData::class.java)
            Log.d("Config file: ${configFileData.model} ${configFileData.variant}")
            Log.i("Config file read complete!")
            true
        } catch (e: NullPointerException) {
            Log.e("JSON file not found, $e")
            false
        } catch (e: JsonSyntaxException) {
            Log.e("JSON incorrect format, $e")
            false
        }
    }

    /**
     * Reads the lateinit field directly, so it is valid only after init has read a config.
     */
    val configFile: ConfigFileData
        get() = configFileData
}
