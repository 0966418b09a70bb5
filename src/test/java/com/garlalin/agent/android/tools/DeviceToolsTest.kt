package com.garlalin.agent.android.tools

import android.app.Application
import android.content.Context
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Vibrator
import android.os.VibratorManager
import java.io.File
import java.nio.file.Files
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
    private val app: Application = RuntimeEnvironment.getApplication()

    private fun executor(vararg tools: AndroidAgentTool) =
        AndroidToolExecutor.withBuiltIns(ToolCatalog.default(), tools.toList())

    @Test
    fun phoneCallOpensTheDialerWithATelUri() {
        val dialer = ComponentName("com.dialer", "com.dialer.Dialer")
        shadowOf(app.packageManager).addActivityIfNotPresent(dialer)
        shadowOf(app.packageManager).addIntentFilterForActivity(dialer, IntentFilter(Intent.ACTION_DIAL).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("tel") })
        val executor = executor(PhoneCallTool(AndroidIntentLauncher(app)))

        executor.call("phone_call", """{"number":"+1 555 0100"}""").ok()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, started.action)
        assertEquals("+1 555 0100", started.data!!.schemeSpecificPart)
        assertTrue(executor.call("phone_call", "{}").isError)
    }

    @Test
    fun hapticsVibratesAndRejectsUnknownStyles() {
        val executor = executor(HapticsTool(AndroidHapticsService(app)))
        val vibrator = (app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator

        executor.call("haptics", """{"action":"impact","style":"heavy"}""").ok()
        assertTrue(shadowOf(vibrator as Vibrator).isVibrating)
        assertTrue(executor.call("haptics", """{"action":"impact","style":"wobbly"}""").isError)
    }

    @Test
    fun healthStatusReportsMissingHealthConnect() {
        val executor = executor(HealthTool(AndroidHealthService(AndroidHealthConnectGateway(app))))

        val status = executor.call("health", """{"action":"status"}""")
        assertTrue(status.isError)
        assertTrue(status.content, status.content.contains("not available"))
    }

    @Test
    fun clipboardAndDisplayInfoReadTheDevice() {
        val executor = executor(
            ClipboardTool(AndroidClipboardService(app)),
            DeviceInfoTool(AndroidDeviceDisplayInfoProvider(app), NoOpDeviceNetworkInfoProvider()),
        )
        executor.call("clipboard", """{"action":"write","text":"hello clip"}""").ok()
        assertEquals("Clipboard content:\nhello clip", executor.call("clipboard", """{"action":"read"}""").ok())

        val display = executor.call("device_info", """{"category":"display"}""").ok()
        val metrics = app.resources.displayMetrics
        assertTrue(display, display.contains("Width: ${metrics.widthPixels}px") && display.contains("Orientation: portrait"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun barcodeGeneratedThenScannedFromItsFile() {
        val root = Files.createTempDirectory("barcodes").toFile()
        val executor = executor(BarcodeTool(AndroidBarcodeService(), FileBarcodeOutputStore(File(root, "Barcodes")), listOf(root)))

        val generated = executor.call("barcode", """{"action":"generate","data":"spectrion://mesh/pair?code=42","format":"qr"}""")
        val saved = generated.files.single().path
        val scanned = executor.call("barcode", """{"action":"scan_image","image_path":"$saved"}""").ok()
        assertEquals("Detected 1 barcode(s):\n  1. [QR_CODE] spectrion://mesh/pair?code=42", scanned)
        assertTrue(executor.call("barcode", """{"action":"generate","data":"12345","format":"ean13"}""").isError)
    }
}
