package com.garlalin.agent.android.tools

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings

/**
 * Opens URLs with ACTION_VIEW and apps by shortcut name or package name.
 */
class AndroidAppLauncherService(
    private val context: Context,
) : AppLauncherService {
    override fun open(url: String?, app: String?): Boolean {
        val intent = intentFor(url, app) ?: return false
        if (intent.resolveActivity(context.packageManager) == null) return false
        return runCatching {
            context.startActivity(intent)
            true
        }.getOrDefault(false)
    }

    override fun canOpen(url: String?, app: String?): Boolean =
        intentFor(url, app)?.resolveActivity(context.packageManager) != null

    override fun listShortcuts(): Map<String, String> = SHORTCUTS.mapValues { it.value.first }

    // An app name wins over a URL; an app that is not a shortcut is looked up as a package name.
    private fun intentFor(url: String?, app: String?): Intent? {
        val intent = when {
            !app.isNullOrBlank() -> SHORTCUTS[app.trim().lowercase()]?.second?.invoke()
                ?: context.packageManager.getLaunchIntentForPackage(app.trim())
            !url.isNullOrBlank() -> runCatching { Intent(Intent.ACTION_VIEW, Uri.parse(url.trim())) }.getOrNull()
            else -> null
        } ?: return null
        return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    private companion object {
        private fun category(category: String): Intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, category)

        val SHORTCUTS: Map<String, Pair<String, () -> Intent>> = linkedMapOf(
            "settings" to ("System settings" to { Intent(Settings.ACTION_SETTINGS) }),
            "wifi" to ("Wi-Fi settings" to { Intent(Settings.ACTION_WIFI_SETTINGS) }),
            "bluetooth" to ("Bluetooth settings" to { Intent(Settings.ACTION_BLUETOOTH_SETTINGS) }),
            "browser" to ("Web browser" to { category(Intent.CATEGORY_APP_BROWSER) }),
            "maps" to ("Maps" to { category(Intent.CATEGORY_APP_MAPS) }),
            "mail" to ("Email app" to { category(Intent.CATEGORY_APP_EMAIL) }),
            "messages" to ("Messaging app" to { category(Intent.CATEGORY_APP_MESSAGING) }),
            "phone" to ("Phone dialer" to { Intent(Intent.ACTION_DIAL) }),
            "contacts" to ("Contacts app" to { category(Intent.CATEGORY_APP_CONTACTS) }),
            "calendar" to ("Calendar app" to { category(Intent.CATEGORY_APP_CALENDAR) }),
            "camera" to ("Camera" to { Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA) }),
            "gallery" to ("Photo gallery" to { category(Intent.CATEGORY_APP_GALLERY) }),
            "music" to ("Music player" to { category(Intent.CATEGORY_APP_MUSIC) }),
            "calculator" to ("Calculator" to { category(Intent.CATEGORY_APP_CALCULATOR) }),
        )
    }
}
