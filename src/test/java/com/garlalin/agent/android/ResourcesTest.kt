/*
 * Builds TestHostActivity under Robolectric and reads the app's own resources through it: a plain
 * string, a format string filled with "3 MB", and a plural.
 */
package com.garlalin.agent.android

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun hostActivityReadsStringsThroughTheAppsOwnIds() {
        val activity = Robolectric.buildActivity(TestHostActivity::class.java).setup().get()
        assertEquals("Agent", activity.getString(R.string.app_name))
        assertEquals("Total: 3 MB", activity.getString(R.string.files_total_label, "3 MB"))
        // The count 2 is passed twice: first to choose the plural form, then as the format
        // argument that fills the number in.
        assertEquals(
            "2 days left in your trial",
            activity.resources.getQuantityString(R.plurals.subscription_trial_days_remaining, 2, 2),
        )
    }
}
