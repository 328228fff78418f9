/*
 * Exercises ThermalFanService under Robolectric, with a Fan handler bound in place of the gaming
 * fan service. Fan records every message the service sends: 15 registers or unregisters, and 27
 * carries a fan speed. It also lends the service's replyTo Messenger so the tests can send thermal
 * modes as message 105. A TemporaryFolder is laid out like sysfs with thermal zones and power
 * supplies, and the device paths of the config the service read are rewritten to point at it.
 * Helpers run the monitor thread's looper and then the main looper, and @After destroys every
 * service still listed.
 */
package jp.co.draratro.mc.thermalfanservice

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Parcel
import com.google.gson.Gson
import java.io.File
import java.io.InputStream
import java.time.Duration
import jp.co.draratro.mc.thermalfanservice.configurationreader.ConfigFileData
import jp.co.draratro.mc.thermalfanservice.statemachine.MONITOR_ERROR
import jp.co.draratro.mc.thermalfanservice.statemachine.START_MODULE
import jp.co.draratro.mc.thermalfanservice.statemachine.STOP_ACC_DISCONNECTED
import jp.co.draratro.mc.thermalfanservice.statemachine.STOP_MODULE
import jp.co.draratro.mc.thermalfanservice.statemachine.Usecase
import jp.co.draratro.mc.thermalfanservice.statemachine.WAIT_CALCULATE
import jp.co.draratro.mc.thermalfanservice.utils.Logger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemProperties

@RunWith(RobolectricTestRunner::class)
class ThermalFanServiceTest {

    /** The fan service's side of the binding: keeps every message it gets. */
    class Fan : Handler(Looper.getMainLooper()) {
        /**
         * Each message is copied because the Looper recycles the original once handleMessage
         * returns, which would clear its fields.
         */
        val got = mutableListOf<Message>()
        override fun handleMessage(msg: Message) { got += Message.obtain(msg) }
        /**
         * Speeds are kept in arrival order. Tests read last() for the current speed and the whole
         * list to count how often one was sent.
         */
        fun speeds() = got.filter { it.what == 27 }.map { it.data.getInt("KeyFanSpeed") }
    }

    /** The app, with the bundled config changed by [edit] on its way to the service. */
    class ConfigApp : Application() {
        /**
         * This lives in the companion so a test can set it before Robolectric builds the app.
         * Being static, it keeps the last value for later ConfigApp tests unless they set it
         * again.
         */
        companion object { var edit: (String) -> String = { it } }
        /**
         * This is lazy, so super.getResources() runs only on first use, when the app is set up.
         * Only openRawResource is changed: the whole resource is read as text, passed through edit
         * and served as a new stream.
         */
        private val edited by lazy {
            val bundled = super.getResources()
            object : Resources(bundled.assets, bundled.displayMetrics, bundled.configuration) {
                override fun openRawResource(id: Int): InputStream =
                    edit(bundled.openRawResource(id).reader().use { it.readText() }).byteInputStream()
            }
        }
        override fun getResources(): Resources = edited
    }

    /**
     * Each test gets a fresh folder, which is deleted afterwards.
     */
    @get:Rule val sysfs = TemporaryFolder()
    /**
     * The same package names the component that is bound and prefixes the broadcast actions.
     */
    private val fanPackage = "jp.co.draratro.mc.gamingfanservice"
    private val app get() = RuntimeEnvironment.getApplication()
    private val main get() = shadowOf(Looper.getMainLooper())
    private val fan by lazy { Fan() }
    private val services = mutableListOf<ServiceController<ThermalFanService>>()

    /**
     * Binding to this component hands the service Fan's binder, so everything it sends through
     * that Messenger lands in fan.got.
     */
    @Before fun handInFan() {
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(fanPackage, "$fanPackage.GamingFanService"), Messenger(fan).binder)
    }

    /**
     * Idling after destroy runs the unbind and unregister work posted on the main looper.
     */
    @After fun destroyServices() {
        services.forEach { it.destroy() }
        main.idle()
    }

    /**
     * Idling runs the bind callback and the register message, so fan.got already holds message 15
     * when this returns.
     */
    private fun create(intent: Intent? = null): ThermalFanService {
        services += Robolectric.buildService(ThermalFanService::class.java, intent).create()
        main.idle()
        return services.last().get()
    }

    private fun broadcast(action: String) {
        app.sendBroadcast(Intent("$fanPackage.$action").setPackage(app.packageName))
        main.idle()
    }

    private fun send(mode: Int) {
        val msg = Message.obtain(null, 105)
        msg.data = Bundle().apply { putInt("KeyThermalMode", mode) }
        fan.got.first { it.what == 15 }.replyTo.send(msg)
        main.idle()
    }

    /** Lets the monitor thread run what is due, then delivers what it sent. */
    private fun ThermalFanService.settle() {
        // The monitor looper runs first so that what it posts to the main thread is then delivered
        // by main.idle().
        shadowOf(monitorManager.looper).idle()
        main.idle()
    }

    private fun ThermalFanService.mode(usecase: Usecase) {
        // The service receives the enum's ordinal, so the Int it gets is the Usecase position.
        send(usecase.ordinal)
        settle()
    }

    private fun ThermalFanService.tick(ms: Long = 1000) {
        // The default of 1000 ms matches the one-second monitoring interval; DISPLAY_OFF tests
        // pass 2000.
        main.idleFor(Duration.ofMillis(ms))
        settle()
    }

    /**
     * Writing again overwrites temp, which is how tests change a temperature between ticks.
     */
    private fun zone(number: Int, type: String, temp: Int) = File(sysfs.root, "thermal/thermal_zone$number").run {
        mkdirs()
        File(this, "type").writeText(type)
        File(this, "temp").writeText("$temp")
    }

    /** USB and battery at 1 V each, so the wattage in mW is the USB current in mA. */
    private fun usb(microAmps: Int) = listOf("usb" to microAmps, "battery" to 0).forEach { (supply, current) ->
        File(sysfs.root, "power_supply/$supply").run {
            mkdirs()
            File(this, "current_now").writeText("$current")
            // For example, 15_800_000 µA at 1 V gives 15800 mW, and the battery current of 0 adds
            // nothing.
            File(this, "voltage_now").writeText("1000000")
        }
    }

    /** Points the device paths of the config that the service read at the stand-in sysfs. */
    private fun ThermalFanService.pointAtSysfs(edit: (ConfigFileData) -> ConfigFileData = { it }) {
        // The leading quote in the pattern means only values that start with /sys/class/ are
        // changed.
        val json = Gson().toJson(mConfigurationReader.configFile).replace("\"/sys/class/", "\"${sysfs.root}/")
        // This must come before mode(), because monitoring starts with whatever configFileData
        // holds at that point.
        monitorManager.configFileData = edit(Gson().fromJson(json, ConfigFileData::class.java))
    }

    /** Game Default on skin and cpu zones whose numbers are not in the config's order. */
    private fun monitoring(skin: Int, cpu: Int, usbMicroAmps: Int, edit: (ConfigFileData) -> ConfigFileData = { it }) = create().apply {
        // This zone is hot at 90000, yet currentTemp stays [43000, 62000] in the speed test, so it
        // is never read.
        zone(0, "battery", 90000)
        zone(2, "cpu-therm", cpu)
        zone(11, "skin-therm", skin)
        usb(usbMicroAmps)
        pointAtSysfs(edit)
        mode(Usecase.AUTO_MODE)
    }

    /** Only a skin zone: Game Default, which also names cpu-therm, can't find all its zones. */
    private fun skinOnly(skin: Int, usecase: Usecase) = create().apply {
        zone(0, "skin-therm", skin)
        usb(0)
        pointAtSysfs()
        mode(usecase)
    }

    /**
     * The first broadcast finds no service and starts one. After create, the queue is drained to
     * null and no start of the service may remain.
     */
    @Test fun connectBroadcastStartsServiceOnlyWhenNotRunning() {
        broadcast("ACC_CONNECTED")
        val intent = shadowOf(app).nextStartedService
        assertEquals(ThermalFanService::class.java.name, intent.component?.className)
        create(intent)
        broadcast("ACC_CONNECTED")
        val started = generateSequence { shadowOf(app).nextStartedService }.map { it.component?.className }
        assertFalse(ThermalFanService::class.java.name in started)
    }

    @Test fun disconnectBroadcastStopsServiceThatUnregistersAndQuitsMonitor() {
        val service = create()
        broadcast("ACC_DISCONNECTED")
        assertEquals(ThermalFanService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
        // A stop request does not destroy the service under Robolectric, so the test destroys it
        // here.
        services.removeAt(0).destroy()
        main.idle()
        // An unregister sends 0 where registering sends 16.
        assertEquals(0, fan.got.last { it.what == 15 }.data.getInt("KeyRegisterFanListener", -1))
        service.monitorManager.join(5000)
        assertFalse(service.monitorManager.isAlive)
    }

    @Config(application = ConfigApp::class)
    @Test fun startUpRegistersWithFanServiceReadsBundledConfigAndStopsMonitor() {
        File(sysfs.root, "thermal").mkdir()
        ConfigApp.edit = { it.replace("\"/sys/class/", "\"${sysfs.root}/") }
        val service = create()
        val register = fan.got.single { it.what == 15 }
        assertEquals(16, register.data.getInt("KeyRegisterFanListener"))
        assertEquals(2, register.data.getInt("KeyClientID"))
        assertNotNull(register.replyTo)
        // baseContext returns the unedited resource, so the expected config is built with the same
        // edit applied.
        val bundled = app.baseContext.resources.openRawResource(R.raw.tfs_config).reader()
            .use { Gson().fromJson(ConfigApp.edit(it.readText()), ConfigFileData::class.java) }
        assertEquals(bundled, service.mConfigurationReader.configFile)
        service.settle()
        // No thermal mode has been sent yet, so monitoring stays stopped.
        assertEquals(Usecase.STOP_MONITOR, service.monitorManager.usecase)
        assertTrue(service.tfsState is START_MODULE)
    }

    @Config(application = ConfigApp::class)
    @Test fun missingOrUnsetThermistorPathIsInitErrorThatStopsModule() {
        // There are two cases: a folder that does not exist, and a JSON null in place of the path.
        listOf("\"${sysfs.root}/none\"", "null").forEach { path ->
            ConfigApp.edit = { it.replace("\"/sys/class/thermal\"", path) }
            assertTrue(create().tfsState is STOP_MODULE)
        }
    }

    @Test fun monitoringIntervalComesFromUsecaseTableElseOneSecond() {
        val service = create()
        assertEquals(1000, service.getUsecaseMonitoringInterval())
        service.pointAtSysfs()
        service.mode(Usecase.DISPLAY_OFF)
        // The DISPLAY_OFF table gives 2000 ms, which is why tick(2000) is used with that mode.
        assertEquals(2000, service.tfsUsecaseMonitoringInterval)
    }

    @Test fun thermalModeRestartsOrStopsMonitoringAndIsIgnoredWhenUnknownOrDisconnected() {
        val service = create()
        service.pointAtSysfs()
        service.mode(Usecase.AUTO_MODE)
        assertTrue(service.tfsState is WAIT_CALCULATE)
        assertEquals(Usecase.AUTO_MODE, service.monitorManager.usecase)
        // size is one past the last ordinal, so this mode is unknown and the usecase stays
        // AUTO_MODE.
        send(Usecase.values().size)
        assertEquals(Usecase.AUTO_MODE, service.tfsUsecase)
        service.mode(Usecase.STOP_MONITOR)
        assertTrue(service.tfsState is STOP_MODULE)
        services.removeAt(0).destroy()
        send(Usecase.COMMON.ordinal)
        assertTrue(service.tfsState is STOP_ACC_DISCONNECTED)
    }

    @Test fun fanSpeedIsHighestOfThermistorAndWattageLevels() {
        val service = monitoring(skin = 43000, cpu = 62000, usbMicroAmps = 15_800_000)
        service.tick()
        assertEquals(listOf(43000, 62000), service.monitorManager.currentTemp)
        // Here 6600 is the highest of the thermistor and wattage levels; skin, cpu and wattage are
        // set together.
        assertEquals(6600, fan.speeds().last())
        zone(2, "cpu-therm", 81000)
        service.tick()
        service.tick()
        assertEquals(7500, fan.speeds().last())
    }

    @Test fun usecaseWithoutThermistorTableFollowsWattageAlone() {
        monitoring(skin = 51000, cpu = 81000, usbMicroAmps = 10_000_000) {
            it.copy(usecaseInfo = it.usecaseInfo.map { u -> u.copy(thermistorInfo = null) })
        }.tick()
        assertEquals(5700, fan.speeds().last())
    }

    @Test fun fanSpeedIsSentAgainOnlyWhenChangedOrMonitoringRestarts() {
        val service = monitoring(skin = 43000, cpu = 62000, usbMicroAmps = 15_800_000)
        repeat(3) { service.tick() }
        assertEquals(listOf(6600), fan.speeds())
        // Sending the same mode restarts monitoring, so the unchanged 6600 is sent a second time.
        service.mode(Usecase.AUTO_MODE)
        service.tick()
        assertEquals(listOf(6600, 6600), fan.speeds())
    }

    @Test fun configuredThermistorWithoutZoneOrWithUnreadableTempGivesFixedSpeed() {
        val service = skinOnly(43000, Usecase.AUTO_MODE)
        service.tick()
        // Game Default also names cpu-therm, which has no zone here, so 4800 is the fixed speed
        // rather than a skin level.
        assertEquals(4800, fan.speeds().last())
        zone(1, "cpu-therm", 62000)
        repeat(2) { service.tick() }
        assertEquals(5700, fan.speeds().last())
        // An unparsable temp brings back the fixed 4800, just as the missing zone did.
        File(sysfs.root, "thermal/thermal_zone1/temp").writeText("hot")
        repeat(2) { service.tick() }
        assertEquals(4800, fan.speeds().last())
    }

    @Test fun usecaseWithoutTableGivesMonitorError() {
        val service = create()
        // Removing "Game Default" leaves AUTO_MODE without a table.
        service.pointAtSysfs { it.copy(usecaseInfo = it.usecaseInfo.filter { u -> u.usecaseName != "Game Default" }) }
        service.mode(Usecase.AUTO_MODE)
        service.tick()
        assertTrue(service.tfsState is MONITOR_ERROR)
    }

    @Test fun noStatusYetGivesMaximumInAutoModeElseDefault() {
        val service = create()
        // With no messenger there is no status, so AUTO_MODE yields the maximum of 7500 and
        // DISPLAY_OFF yields 5700.
        service.monitorManager.TFSMessenger = null
        service.pointAtSysfs()
        service.mode(Usecase.AUTO_MODE)
        service.tick()
        service.mode(Usecase.DISPLAY_OFF)
        service.tick(2000)
        assertEquals(listOf(7500, 5700), fan.speeds())
    }

    @Test fun fanServiceDisconnectMakesServiceUnbindAndStop() {
        create()
        val connection = shadowOf(app).boundServiceConnections.single()
        // The service must unbind this same connection and ask to stop itself.
        connection.onServiceDisconnected(null)
        assertTrue(connection in shadowOf(app).unboundServiceConnections)
        assertEquals(ThermalFanService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
    }

    @Test fun debugLinesOnlyWithPersistTfsDebug() {
        // Each Logger is built after the property is set, and only the "true" one writes a line.
        ShadowSystemProperties.override("persist.tfs.debug", "true")
        Logger("on").d("line")
        ShadowSystemProperties.override("persist.tfs.debug", "false")
        Logger("off").d("line")
        assertEquals(1, ShadowLog.getLogsForTag("on").size)
        assertTrue(ShadowLog.getLogsForTag("off").isEmpty())
    }

    @Test fun configSurvivesParcel() {
        val config = create().mConfigurationReader.configFile
        val parcel = Parcel.obtain()
        config.writeToParcel(parcel, 0)
        // Writing leaves the position at the end, so it is reset before reading back.
        parcel.setDataPosition(0)
        assertEquals(config, ConfigFileData.CREATOR.createFromParcel(parcel))
    }

    @Test fun levelHoldsWhileAtOrAboveThresholdClear() {
        val service = skinOnly(46000, Usecase.DISPLAY_OFF)
        // At DISPLAY_OFF, 46000 gives 5700. 43000 still holds 5700 and 42999 drops to 4800, so
        // 43000 is the clear threshold.
        val seen = listOf(43000, 42999).map { zone(0, "skin-therm", it); service.tick(2000); service.fanSpeed }
        assertEquals(listOf(5700, 4800), seen)
    }

    @Test fun fallWaitsHysteresisCyclesRiseIsAtOnce() {
        val service = monitoring(skin = 51000, cpu = 0, usbMicroAmps = 0)
        // After a rise to 7500, the 43000 readings hold it for two ticks and it falls on the
        // third. The return to 51000 raises it at once.
        val seen = listOf(51000, 43000, 43000, 43000, 51000).map { zone(11, "skin-therm", it); service.tick(); service.fanSpeed }
        assertEquals(listOf(7500, 7500, 7500, 5700, 7500), seen)
    }

    @Test fun wattageIsMovingAverageFromTwoSamplesElseRaw() {
        val service = monitoring(skin = 0, cpu = 0, usbMicroAmps = 6_000_000)
        val seen = listOf(12_000_000, 12_000_000, 12_000_000).map { usb(it); service.tick(); service.monitorManager.currentWattage }
        // The 6000 sample taken at start gives (6000+12000)/2 = 9000, then (6000+24000)/3 = 10000.
        // By the fourth sample the 6000 has dropped out, giving 12000.
        assertEquals(listOf(9000, 10000, 12000), seen)
        usb(3_000_000)
        // Restarting monitoring begins a new history, so the single sample of 3000 is used raw.
        service.mode(Usecase.DISPLAY_OFF)
        assertEquals(3000, service.monitorManager.currentWattage)
    }
}
