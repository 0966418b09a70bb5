/*
 * Holds a notification's text and epoch-millisecond trigger time; createdAt defaults to the
 * current instant as ISO-8601 text.
 */
package com.garlalin.agent.android.state

import java.time.Instant

data class ScheduledNotificationRecord(
  val id: String,
  val title: String,
  val body: String,
  val scheduledAtEpochMillis: Long,
  val createdAt: String = Instant.now().toString()
)
