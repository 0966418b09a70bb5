/*
 * Treats a locale as Russian when its language code is "ru", ignoring case.
 */
package com.garlalin.agent.android.ui

import java.util.Locale

internal fun Locale.isRussian(): Boolean = language.equals("ru", ignoreCase = true)
