// The start: runs ThermalFanService under Robolectric, doing Android's part with the fan-service
// stand-in and the stand-in sysfs. Not part of the test run; start it with
//   mvn -q test -Dtest=StartThermalFanService [-Dsysfs=DIR] [-Dmode=N] [-Dseconds=N]
package jp.co.draratro.mc.thermalfanservice

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import com.google.gson.Gson
import java.io.File
import java.time.Duration
import jp.co.draratro.mc.gamingfanservice.GamingFanService
import jp.co.draratro.mc.thermalfanservice.configurationreader.ConfigFileData
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemProperties

@RunWith(RobolectricTestRunner::class)
class StartThermalFanService {

    @Test
    fun start() {
        ShadowLog.stream = System.out
        ShadowSystemProperties.override("persist.tfs.debug", "true")
        val app = RuntimeEnvironment.getApplication()
        val main = shadowOf(Looper.getMainLooper())
        val fan = GamingFanService()
        val fanPackage = "jp.co.draratro.mc.gamingfanservice"
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(fanPackage, "$fanPackage.GamingFanService"), fan.messenger.binder)

        app.sendBroadcast(Intent("$fanPackage.ACC_CONNECTED").setPackage(app.packageName))
        main.idle()
        val controller = Robolectric.buildService(ThermalFanService::class.java,
            shadowOf(app).nextStartedService).create()
        val service = controller.get()
        main.idle()

        // The device paths of the config the service read, moved under the stand-in sysfs.
        val sysfs = File(System.getProperty("sysfs", "stubs/sysfs")).absolutePath
        val json = Gson().toJson(service.mConfigurationReader.configFile)
        service.monitorManager.configFileData =
            Gson().fromJson(json.replace("\"/sys/class/", "\"$sysfs/"), ConfigFileData::class.java)

        fan.sendThermalMode(Integer.getInteger("mode", 1))
        // Under Robolectric, SystemClock.uptimeMillis() is a simulated clock that moves only when
        // the loop below calls idleFor, unlike Android, where it advances on its own. So "seconds"
        // counts simulated time in 100 ms steps, not wall-clock time.
        val end = SystemClock.uptimeMillis() + Integer.getInteger("seconds", 5) * 1000L
        while (SystemClock.uptimeMillis() < end) {
            main.idle()
            shadowOf(service.monitorManager.looper).idle()
            main.idleFor(Duration.ofMillis(100))
        }

        app.sendBroadcast(Intent("$fanPackage.ACC_DISCONNECTED").setPackage(app.packageName))
        main.idle()
        if (shadowOf(app).nextStoppedService != null) controller.destroy()
        main.idle()
    }
}
