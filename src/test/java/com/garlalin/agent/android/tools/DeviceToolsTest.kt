/*
 * Exercises device-facing tools through AndroidToolExecutor under Robolectric. Each test builds an
 * executor from the built-in catalog plus the one or two tools under test, wired to Android
 * services backed by the shared application. Each call sends a tool name and a JSON argument
 * string. The test then checks the returned text or error flag and the side effect Robolectric
 * records: a started activity, vibrator state, files, alarms or posted notifications. The geofence
 * tests follow a fence from the add call, through a simulated transition intent and the alarm it
 * schedules, to the notification naming its task.
 */
package com.garlalin.agent.android.tools

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.location.Geofence
import android.content.Context
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Vibrator
import android.os.VibratorManager
import java.io.File
import java.nio.file.Files
import com.garlalin.agent.android.location.GeofencePermissionCoordinator
import com.garlalin.agent.android.state.JsonFileGeofenceStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceToolsTest {
    /**
     * JUnit creates a new instance for each test, so this reads the application Robolectric set up
     * for that test.
     */
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Only the given tools are added to the default catalog's built-ins, so each test reaches just
     * what it wires.
     */
    private fun executor(vararg tools: AndroidAgentTool) =
        AndroidToolExecutor.withBuiltIns(ToolCatalog.default(), tools.toList())

    @Test
    fun phoneCallOpensTheDialerWithATelUri() {
        val dialer = ComponentName("com.dialer", "com.dialer.Dialer")
        // Registers an activity with an ACTION_DIAL filter for tel data, so the DIAL intent has a
        // handler to resolve to on the Robolectric device.
        shadowOf(app.packageManager).addActivityIfNotPresent(dialer)
        shadowOf(app.packageManager).addIntentFilterForActivity(dialer, IntentFilter(Intent.ACTION_DIAL).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("tel") })
        val executor = executor(PhoneCallTool(AndroidIntentLauncher(app)))

        executor.call("phone_call", """{"number":"+1 555 0100"}""").ok()
        // nextStartedActivity returns the recorded intent; schemeSpecificPart is the number with
        // its plus sign and spaces kept.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, started.action)
        assertEquals("+1 555 0100", started.data!!.schemeSpecificPart)
        // Arguments without a number come back as an error result.
        assertTrue(executor.call("phone_call", "{}").isError)
    }

    @Test
    fun hapticsVibratesAndRejectsUnknownStyles() {
        val executor = executor(HapticsTool(AndroidHapticsService(app)))
        // Fetched through VibratorManager so the shadow checked below is the default vibrator the
        // service drives.
        val vibrator = (app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator

        executor.call("haptics", """{"action":"impact","style":"heavy"}""").ok()
        assertTrue(shadowOf(vibrator as Vibrator).isVibrating)
        // Only known impact styles are accepted; an unknown one is an error.
        assertTrue(executor.call("haptics", """{"action":"impact","style":"wobbly"}""").isError)
    }

    @Test
    fun healthStatusReportsMissingHealthConnect() {
        // Health Connect is absent on the Robolectric device, so even the status action errors
        // with a not-available message.
        val executor = executor(HealthTool(AndroidHealthService(AndroidHealthConnectGateway(app))))

        val status = executor.call("health", """{"action":"status"}""")
        assertTrue(status.isError)
        assertTrue(status.content, status.content.contains("not available"))
    }

    @Test
    fun clipboardAndDisplayInfoReadTheDevice() {
        // The network provider is a no-op because only the display category is queried.
        val executor = executor(
            ClipboardTool(AndroidClipboardService(app)),
            DeviceInfoTool(AndroidDeviceDisplayInfoProvider(app), NoOpDeviceNetworkInfoProvider()),
        )
        executor.call("clipboard", """{"action":"write","text":"hello clip"}""").ok()
        // The read action puts a label line before the stored text, so the write must have reached
        // the clipboard service.
        assertEquals("Clipboard content:\nhello clip", executor.call("clipboard", """{"action":"read"}""").ok())

        val display = executor.call("device_info", """{"category":"display"}""").ok()
        val metrics = app.resources.displayMetrics
        // The expected width comes from the same display metrics the provider reads; portrait is
        // Robolectric's default configuration.
        assertTrue(display, display.contains("Width: ${metrics.widthPixels}px") && display.contains("Orientation: portrait"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun barcodeGeneratedThenScannedFromItsFile() {
        val root = Files.createTempDirectory("barcodes").toFile()
        // Generated images go to a Barcodes folder inside root, and root is also the directory
        // list given to the tool, so the scan below reads a path under it.
        val executor = executor(BarcodeTool(AndroidBarcodeService(), FileBarcodeOutputStore(File(root, "Barcodes")), listOf(root)))

        val generated = executor.call("barcode", """{"action":"generate","data":"spectrion://mesh/pair?code=42","format":"qr"}""")
        // A successful generate attaches exactly one file, whose path is passed straight to
        // scan_image.
        val saved = generated.files.single().path
        val scanned = executor.call("barcode", """{"action":"scan_image","image_path":"$saved"}""").ok()
        assertEquals("Detected 1 barcode(s):\n  1. [QR_CODE] spectrion://mesh/pair?code=42", scanned)
        // EAN-13 needs 12 or 13 digits, so five digits are refused.
        assertTrue(executor.call("barcode", """{"action":"generate","data":"12345","format":"ean13"}""").isError)
    }

    @Test
    fun appLauncherOpensUrlsWithTheViewIntent() {
        val browser = ComponentName("com.browser", "com.browser.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            browser,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") },
        )
        val executor = executor(AppLauncherTool(AndroidAppLauncherService(app)))

        executor.call("app_launcher", """{"action":"open","url":"https://example.org/a"}""").ok()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.org/a", started.action to started.dataString)
        // For a package that is not installed, can_open still succeeds and gives its answer in the
        // text.
        assertEquals("No, cannot open com.missing.app", executor.call("app_launcher", """{"action":"can_open","app":"com.missing.app"}""").ok())
    }

    @Test
    fun geofenceWithoutLocationPermissionIsSavedButNotArmed() {
        val store = JsonFileGeofenceStore(File(Files.createTempDirectory("geo").toFile(), "geofences.json"))
        // No location permission is granted, so add stores the fence unarmed and explains why.
        val executor = executor(GeofenceTool(store, GeofencePermissionCoordinator, AndroidGeofenceMonitorService(app)))

        val added = executor.call("geofence_trigger", """{"action":"add","name":"Home","latitude":52.5,"longitude":13.4}""").ok()
        assertTrue(added, added.contains("Status: Saved, not armed\nNote: Foreground location permission is not granted."))
        assertEquals(false, store.list().single().isArmed)
    }

    @Test
    fun geofenceTransitionRecordsTheTriggerAndNotifiesTheTask() {
        // Only notification permission is granted, so the alarm at the end can post its alert.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // A fresh store opened on this same file is checked after the transition, so the
        // transition handling must persist its update here.
        val store = JsonFileGeofenceStore(File(app.filesDir, "data/geofences.json"))
        val executor = executor(GeofenceTool(store, GeofencePermissionCoordinator, AndroidGeofenceMonitorService(app)))
        executor.call("geofence_trigger", """{"action":"add","name":"Office","latitude":52.5,"longitude":13.4,"trigger_on":"enter","task_description":"Check the mail"}""").ok()
        val id = store.list().single().id

        // What Play services fills into the app's pending intent: the transition and the geofences, marshalled.
        val geofence = Geofence.Builder().setRequestId(id).setCircularRegion(52.5, 13.4, 100f)
            .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build()
        // Writes the Geofence into a Parcel, takes its raw bytes and recycles the Parcel; the list
        // extra holds one such byte array per fence.
        val marshalled = Parcel.obtain().run { (geofence as Parcelable).writeToParcel(this, 0); marshall().also { recycle() } }
        val event = Intent()
            .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
            .putExtra("com.google.android.location.intent.extra.geofence_list", arrayListOf(marshalled))
        // Sending the app's geofence PendingIntent with this fill-in intent merges its extras in;
        // idling the main looper then runs the queued receiver work.
        geofencePendingIntent(app).send(app, 0, event)
        shadowOf(Looper.getMainLooper()).idle()

        // A new store instance reads the file, so the enter transition must have been written to
        // disk.
        assertEquals("enter", JsonFileGeofenceStore(File(app.filesDir, "data/geofences.json")).get(id)?.lastTransition)
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // The transition left exactly one scheduled alarm; firing it and idling the looper posts
        // the notification checked next.
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        shadowOf(Looper.getMainLooper()).idle()
        val posted = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        // The title is the fence name and the text is the task description from the add call.
        assertEquals("Office" to "Check the mail", posted.extras.getString("android.title") to posted.extras.getString("android.text"))
    }
}
