/*
 * Renders StoreView with two featured items that share the id "s1" and records each search
 * callback as a (query, type) pair. The test checks that the IME action sends a search and that
 * picking a type filter sends it again.
 */
package com.garlalin.agent.android.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import com.garlalin.agent.android.TestHostActivity
import com.garlalin.agent.android.ui.store.StoreView
import com.garlalin.agent.android.ui.theme.AgentTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreViewTest {
    @get:Rule
    val compose = createAndroidComposeRule<TestHostActivity>()

    @Test
    fun storeTypeFilterRepeatsTheSearchForThatType() {
        val searches = mutableListOf<Pair<String, String>>()
        // A featured skill and a featured tool may share an id: both show.
        val state = StoreSurfaceState(items = listOf(
            MarketplaceUiItem("s1", "Trip planner", "skill", "Plans trips", featured = true, category = "travel"),
            MarketplaceUiItem("s1", "Route finder", "tool", "Finds routes", featured = true, category = "travel"),
        ))
        compose.setContent { AgentTheme { StoreView(state, { q, t -> searches += q to t }, {}, {}, {}, {}, {}) } }
        // onAllNodesWithText does not fail on several matches, so a non-empty result shows that
        // the second item was not dropped for reusing the first one's id.
        assertTrue(compose.onAllNodesWithText("Route finder").fetchSemanticsNodes().isNotEmpty())
        compose.onNodeWithTag("store-search").performTextInput("trip")
        compose.onNodeWithTag("store-search").performImeAction()
        compose.onNodeWithTag("store-type-skill").performClick()
        // Typing alone sends nothing. The IME action sends "trip" with "all", and the skill filter
        // repeats the same query with "skill", which makes exactly two entries.
        assertEquals(listOf("trip" to "all", "trip" to "skill"), searches)
    }
}
