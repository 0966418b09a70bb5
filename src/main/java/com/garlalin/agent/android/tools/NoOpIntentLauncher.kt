/*
 * Implements IntentLauncher by opening nothing and returning false for every URI.
 */
package com.garlalin.agent.android.tools

class NoOpIntentLauncher : IntentLauncher {
    override fun open(uri: String): Boolean = false
}
