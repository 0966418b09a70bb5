/*
 * Orders File objects by their name alone, ignoring parent directories, using case-sensitive
 * String ordering.
 */
package com.garlalin.agent.android.tools

import java.io.File

/** Sorts files by name. */
private class FileNameComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(a.name, b.name)
}
