/*
 * Wraps android.util.Log under one tag and passes each message only when the instance's level
 * allows it.
 */
package jp.co.draratro.mc.thermalfanservice.utils

import android.os.Build
import android.util.Log

class Logger(private val tag: String) {

    constructor(): this("TFS: ThermalFanService")

    private val _USER = 2
    private val _USERDEBUG = 3
    private val _DEBUG = 4

    /**
     * Fixed once per instance: on a userdebug build without the property, the level is 3, so d is
     * dropped and i, w and e pass.
     */
    private val DEBUG = getLogLevel()

    fun d(msg: String) { if (DEBUG >= _DEBUG) Log.d(tag, msg) }
    fun i(msg: String) { if (DEBUG >= _USERDEBUG) Log.i(tag, msg) }
    /**
     * The level is always at least 2, so w and e always log.
     */
    fun w(msg: String) { if (DEBUG >= _USER) Log.w(tag, msg) }
    fun e(msg: String) { if (DEBUG >= _USER) Log.e(tag, msg) }

    // Full debug output when persist.tfs.debug is set, otherwise chosen by build type.
    private fun getLogLevel(): Int {
        val enable = SystemProperties.get("persist.tfs.debug", "false")
        return if (enable.toBoolean()) {
            _DEBUG
        } else if ("userdebug" == Build.TYPE) {
            _USERDEBUG
        } else {
            _USER
        }
    }
}
