/*
 * A shared-content import that ignores the given intent, including null, and always returns null.
 */
package com.garlalin.agent.android.document

import android.content.Intent
import com.garlalin.agent.android.core.model.MessageContentBlock

class NoOpSharedContentImportService : SharedContentImportService {
    override suspend fun import(intent: Intent?): List<MessageContentBlock>? = null
}
