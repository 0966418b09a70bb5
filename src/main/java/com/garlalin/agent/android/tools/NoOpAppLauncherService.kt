/*
 * Stands in for app launching where none is available: open and canOpen always answer false, and
 * no shortcuts are listed.
 */
package com.garlalin.agent.android.tools

class NoOpAppLauncherService : AppLauncherService {
    override fun open(url: String?, app: String?): Boolean = false
    override fun canOpen(url: String?, app: String?): Boolean = false
    override fun listShortcuts(): Map<String, String> = emptyMap()
}
