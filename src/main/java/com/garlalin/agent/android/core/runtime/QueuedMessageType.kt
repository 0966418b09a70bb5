/*
 * The two kinds a queued message can be: steering or follow-up.
 */
package com.garlalin.agent.android.core.runtime

enum class QueuedMessageType { STEER, FOLLOW_UP }
