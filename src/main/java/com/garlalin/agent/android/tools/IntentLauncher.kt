/*
 * Declares opening a URI, with success reported as a Boolean.
 */
package com.garlalin.agent.android.tools

interface IntentLauncher {
    fun open(uri: String): Boolean
}
