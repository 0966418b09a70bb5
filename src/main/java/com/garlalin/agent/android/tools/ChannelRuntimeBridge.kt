/*
 * Declares a reserved channel id string shared across the tools package.
 */
package com.garlalin.agent.android.tools

const val TELEGRAM_USER_RELAY_CHANNEL_ID = "__telegram_user_relay__"
