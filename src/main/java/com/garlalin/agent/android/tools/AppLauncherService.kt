package com.garlalin.agent.android.tools

/**
 * Service interface for launching apps and opening URLs.
 */
interface AppLauncherService {
    /** Opens an app or URL and returns true if successful */
    fun open(url: String? = null, app: String? = null): Boolean

    /** Checks whether an app or URL can be opened */
    fun canOpen(url: String? = null, app: String? = null): Boolean

    /** Returns a map of available app shortcuts (name to description) */
    fun listShortcuts(): Map<String, String>
}
