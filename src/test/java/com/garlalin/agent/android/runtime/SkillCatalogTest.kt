/*
 * Checks that SkillCatalog seeds its default skills into a JsonFileExtensionsStore and advertises
 * them in an available_skills block and in per-category catalog entries. It also checks that skill
 * files in the workspace Skills folder, under the root the catalog is given, are read.
 */
package com.garlalin.agent.android.runtime

import com.garlalin.agent.android.state.JsonFileExtensionsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class SkillCatalogTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun defaultSkillsAreInstalledIntoTheStoreAndAdvertised() {
        val store = JsonFileExtensionsStore(folder.root.resolve("extensions.json"))
        val catalog = SkillCatalog(store, folder.root)
        catalog.seedDefaultsIfNeeded()

        // The seeded skills come back in this order, scheduler before web_researcher, and the
        // stored instructions equal the catalog template's.
        assertEquals(listOf("scheduler", "web_researcher"), store.listSkills().map { it.name })
        assertEquals(catalog.template("web_researcher")!!.instructions, store.getSkill("web_researcher")!!.instructions)
        assertTrue(catalog.availableSkillDescriptions().startsWith("<available_skills>\n- Web Researcher: Search the web"))
        assertEquals(listOf("web_researcher"), catalog.catalogEntries(SkillCategory.RESEARCH).filter { it.isInstalled }.map { it.id })

        // A workspace skill file in Skills/ is found by its file name.
        folder.root.resolve("Skills").mkdirs()
        // The front matter between the --- lines carries name and triggers. fullInstructions
        // returns only the body after it, looked up by the file name without its extension.
        folder.root.resolve("Skills/plan.md").writeText("---\nname: Plan\ntriggers: plan, steps\n---\nWrite the steps first.")
        assertEquals("Write the steps first.", catalog.fullInstructions("plan"))
    }
}
