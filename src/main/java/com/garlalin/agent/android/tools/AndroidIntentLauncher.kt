/*
 * Launches an activity for a URI, picking the intent action from its scheme, and returns false
 * instead of throwing when no app handles it or launching fails.
 */
package com.garlalin.agent.android.tools

import android.content.Context
import android.content.Intent
import android.net.Uri

class AndroidIntentLauncher(
    private val context: Context,
) : IntentLauncher {
    override fun open(uri: String): Boolean {
        return try {
            val parsed = Uri.parse(uri)
            // The scheme match ignores case, and a URI without a scheme falls through to VIEW.
            val action = when (parsed.scheme?.lowercase()) {
                "sms", "smsto" -> Intent.ACTION_SENDTO
                "mailto" -> Intent.ACTION_SENDTO
                "tel" -> Intent.ACTION_DIAL
                else -> Intent.ACTION_VIEW
            }
            val intent = Intent(action, parsed).apply {
                // Starting an activity from a non-Activity context requires a new task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // A URI with no handler returns false before startActivity is reached.
            if (intent.resolveActivity(context.packageManager) == null) {
                false
            } else {
                context.startActivity(intent)
                true
            }
        } catch (_: Throwable) {
            false
        }
    }
}
