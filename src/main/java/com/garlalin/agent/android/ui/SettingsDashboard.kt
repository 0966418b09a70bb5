/*
 * Supplies a file-private helper that reads a null Int as zero.
 */
package com.garlalin.agent.android.ui

private fun Int?.orZero(): Int = this ?: 0
