@file:JvmName("ExtensionsStoreKt")

package com.garlalin.agent.android.state

private const val MAX_AUTO_ACTIVE_SKILLS = 3
