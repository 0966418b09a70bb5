/*
 * Opens a URL with a VIEW intent in a new task, without first checking for a handler. It returns
 * true once startActivity returns, and false if parsing or launching throws.
 */
package com.garlalin.agent.android.tools

import android.content.Context
import android.content.Intent
import android.net.Uri

class AndroidIntentUrlOpener(
    private val context: Context,
) : UrlOpener {
    override fun open(url: String): Boolean {
        return try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            true
        } catch (_: Throwable) {
            false
        }
    }
}
