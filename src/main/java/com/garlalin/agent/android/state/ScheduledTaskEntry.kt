/*
 * Holds one scheduled task: its text, epoch-millisecond trigger, repeat interval (NONE unless
 * given), mode string and optional source conversation.
 */
package com.garlalin.agent.android.state

import java.time.Instant

data class ScheduledTaskEntry(
  val id: String,
  val title: String,
  val body: String,
  val triggerAtEpochMillis: Long,
  val repeatInterval: ScheduledTaskRepeatInterval = ScheduledTaskRepeatInterval.NONE,
  val mode: String = "schedule",
  val createdAt: String = Instant.now().toString(),
  val sourceConversationId: String? = null
)
