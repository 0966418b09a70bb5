@file:JvmName("BarcodeToolKt")

package com.garlalin.agent.android.tools

internal fun sanitizeBarcodeName(value: String): String =
    value.replace(Regex("[^A-Za-z0-9._-]+"), "_").trim('_')
