/*
 * Declares a suspending import that turns an optional intent into message blocks or null.
 */
package com.garlalin.agent.android.document

import android.content.Intent
import com.garlalin.agent.android.core.model.MessageContentBlock

interface SharedContentImportService {
	suspend fun import(intent: Intent?): List<MessageContentBlock>?
}
