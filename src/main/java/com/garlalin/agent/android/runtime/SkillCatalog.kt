/*
 * Keeps a fixed list of built-in skill templates and ties it to the skills persisted in
 * ExtensionsStore, where a lookup by template id decides whether a template counts as installed or
 * enabled. Install copies a template into the store only when no skill with that id is stored yet,
 * and uninstall removes by id without consulting the list. Installed templates are rendered as a
 * short tagged block of names and descriptions for a prompt, while fullInstructions returns the
 * long text on request. That lookup checks the built-in list first and then a Markdown file in the
 * Skills folder under documentsDir. Workspace files are parsed from an optional dash-delimited
 * header into skill definitions, but this class never writes them to the store.
 */
package com.garlalin.agent.android.runtime

import com.garlalin.agent.android.state.AndroidSkillDefinition
import com.garlalin.agent.android.state.ExtensionsStore
import java.io.File

/**
 * Catalog of available skill templates.
 * Skills are installable capabilities that bundle instructions, trigger words,
 * and tool references for domain-specific tasks.
 *
 * Progressive disclosure: only short descriptions go into the system prompt,
 * full instructions are loaded on demand.
 */
class SkillCatalog(
    private val extensionsStore: ExtensionsStore,
    private val documentsDir: File,
) {
    /**
     * Built once per instance from the companion's list and never changed afterwards. Every query
     * method, the catalog entries and the prompt block read this list in its declared order, so
     * reordering the templates below also reorders search results and the prompt text.
     */
    val templates: List<SkillTemplate> = buildBuiltinTemplates()

    /**
     * Returns the same list object as templates, not a copy, in built-in order.
     */
    fun allTemplates(): List<SkillTemplate> = templates

    /**
     * Filters by enum equality, so a category with no templates gives an empty list;
     * catalogEntries(category) builds on this.
     */
    fun templates(category: SkillCategory): List<SkillTemplate> =
        templates.filter { it.category == category }

    /**
     * Matches the query as a case-insensitive substring against the name, the description, every
     * trigger and the category's display name, and keeps the template if any one of them hits.
     * Example: the query "Cal" becomes "cal", which matches the scheduler trigger "calendar" and
     * the math_solver trigger "calculate", so both come back in list order.
     */
    fun search(query: String): List<SkillTemplate> {
        // A blank or whitespace-only query means no filter and returns every template, not an
        // empty result.
        if (query.isBlank()) return templates
        // Lowercased once here, and the fields are lowercased the same way below, so both sides
        // compare alike; Kotlin's lowercase() does not depend on the device locale. The query is
        // not trimmed, so any surrounding spaces must also appear in the field text to match.
        val q = query.lowercase()
        // Substring rather than whole-word matching: a short query such as "pr" hits the
        // git_assistant trigger "pr", but also any name, description or trigger that merely
        // contains those letters, such as "Project Manager" or "Presentation Builder".
        return templates.filter { t ->
            t.name.lowercase().contains(q) ||
            t.description.lowercase().contains(q) ||
            t.triggers.any { it.lowercase().contains(q) } ||
            t.category.displayName.lowercase().contains(q)
        }
    }

    /**
     * Linear scan that returns the first template with an equal id, or null. Ids in the built-in
     * list must therefore be unique, because a later duplicate could never be found. Both install
     * and fullInstructions resolve ids through here.
     */
    fun template(id: String): SkillTemplate? = templates.find { it.id == id }

    // ── Install/Uninstall ──

    fun install(templateId: String): AndroidSkillDefinition? {
        // An unknown template id returns null before the store is touched.
        val tmpl = template(templateId) ?: return null
        // Check if already installed
        extensionsStore.getSkill(tmpl.id)?.let { return it }
        // Reached only when the store has no skill under this id. An existing entry, including its
        // enabled state, is therefore never overwritten or reset by a second install; that call
        // returns the stored definition instead.
        val skill = tmpl.toSkillDefinition()
        // Persists the new definition and returns that same object, so the caller gets what was
        // stored without a second lookup.
        extensionsStore.upsertSkill(skill)
        return skill
    }

    fun uninstall(templateId: String): Boolean {
        // Passes the id straight to the store without checking the template list, so it targets
        // any stored skill with this id. The Boolean is whatever the store's removeSkill reports.
        return extensionsStore.removeSkill(templateId)
    }

    /**
     * A skill counts as installed when the store returns any definition for this id, whatever its
     * enabled flag says.
     */
    fun isInstalled(templateId: String): Boolean =
        extensionsStore.getSkill(templateId) != null

    /**
     * Pairs every built-in template with its current install and enable state. Each template costs
     * two store lookups, one in isInstalled and one in isSkillEnabled, so the flags are read fresh
     * on every call rather than cached. Workspace skills from the Skills folder are not part of
     * the result.
     */
    fun catalogEntries(): List<SkillCatalogEntry> =
        templates.map { tmpl ->
            SkillCatalogEntry(
                template = tmpl,
                id = tmpl.id,
                isInstalled = isInstalled(tmpl.id),
                isEnabled = isSkillEnabled(tmpl.id),
            )
        }

    /**
     * Same mapping as catalogEntries(), but over templates(category); if SkillCatalogEntry gains
     * fields, both builders must be kept in step.
     */
    fun catalogEntries(category: SkillCategory): List<SkillCatalogEntry> =
        templates(category).map { tmpl ->
            SkillCatalogEntry(
                template = tmpl,
                id = tmpl.id,
                isInstalled = isInstalled(tmpl.id),
                isEnabled = isSkillEnabled(tmpl.id),
            )
        }

    /**
     * Enabled implies installed: a missing skill is reported as disabled rather than causing a
     * failure, and only a stored skill's own isEnabled can make this true.
     */
    private fun isSkillEnabled(templateId: String): Boolean {
        val skill = extensionsStore.getSkill(templateId)
        return skill != null && skill.isEnabled
    }

    // ── Progressive Disclosure ──

    /**
     * Returns compact skill descriptions for the system prompt.
     * Only includes installed skills.
     * Full instructions are loaded on demand via [fullInstructions].
     */
    fun availableSkillDescriptions(): String {
        // Lists only installed built-in templates. The filter looks at isInstalled alone, so a
        // stored skill whose isEnabled is false still appears, and workspace skills are never
        // included.
        val entries = catalogEntries().filter { it.isInstalled }
        // With nothing installed, the method returns the empty string instead of an empty tag
        // pair.
        if (entries.isEmpty()) return ""

        // Output shape, for example with web_researcher and scheduler installed: the opening tag,
        // "- Web Researcher: Search the web, ...", "- Smart Scheduler: Manage calendar ...", the
        // closing tag and the usage sentence, five lines in all. Entries follow template order,
        // not install order.
        val lines = mutableListOf("<available_skills>")
        // Only the name and description go in. The instructions stay out of this block and are
        // fetched through fullInstructions when needed.
        entries.forEach { entry ->
            lines.add("- ${entry.template.name}: ${entry.template.description}")
        }
        // Closes the tag opened above; the pair is emitted together whenever at least one entry
        // exists.
        lines.add("</available_skills>")
        // Appended after the closing tag, so the sentence sits outside the tagged list.
        lines.add("When a user request matches a skill above, use its capabilities.")
        // Joined with bare newlines, with no trailing line break after the final sentence.
        return lines.joinToString("\n")
    }

    /**
     * Loads full skill instructions on demand.
     */
    fun fullInstructions(skillId: String): String? {
        // First check templates
        template(skillId)?.let { return it.instructions }

        // Then check workspace files (Skills/ under documentsDir)
        val workspaceSkill = loadWorkspaceSkill(skillId)
        // Reached only when no built-in template has this id, so a Skills file whose base name
        // equals a template id is never read here. The workspace skill need not be installed, and
        // parseWorkspaceSkill has already stripped its header, so only the body is returned.
        if (workspaceSkill != null) return workspaceSkill.instructions

        // Null when neither source knows the id, including when the file exists but cannot be
        // read.
        return null
    }

    // ── Workspace Skills ──

    /**
     * Scans the Skills folder under documentsDir for workspace-level skill files.
     * Each skill is a .md file with optional frontmatter:
     * ---
     * name: My Custom Skill
     * description: What this skill does
     * triggers: keyword1, keyword2
     * ---
     * Full instructions here...
     */
    fun loadWorkspaceSkills(): List<AndroidSkillDefinition> {
        // Resolved on every call with nothing cached, so new or edited files show up on the next
        // scan.
        val skillsDir = File(documentsDir, "Skills")
        // A missing Skills folder, or a plain file with that name, yields an empty list.
        if (!skillsDir.isDirectory) return emptyList()

        // listFiles returns null on an I/O error, and orEmpty turns that into an empty list. The
        // extension test is exact, so "Notes.MD" and "notes.txt" are skipped. Files that fail to
        // read are dropped by mapNotNull instead of failing the whole scan. The result keeps
        // whatever order listFiles gives, and that order is not guaranteed.
        return skillsDir.listFiles()
            ?.filter { it.extension == "md" }
            ?.mapNotNull { parseWorkspaceSkill(it) }
            .orEmpty()
    }

    /**
     * Resolves a single skill by its file base name, the same value parseWorkspaceSkill uses as
     * the id, so fullInstructions("focus") reads Skills/focus.md.
     */
    private fun loadWorkspaceSkill(name: String): AndroidSkillDefinition? {
        // Appends the lowercase .md suffix, so only files the scan in loadWorkspaceSkills would
        // also accept can be reached.
        val file = File(documentsDir, "Skills/$name.md")
        // exists() also holds for a directory; such an entry then fails in readText, and
        // parseWorkspaceSkill returns null.
        if (!file.exists()) return null
        // Parsed fresh on each request; nothing from an earlier load is kept.
        return parseWorkspaceSkill(file)
    }

    /**
     * Builds a definition from one Markdown file, and the id always comes from the file base name.
     * Without a valid header, the whole file text becomes the instructions, the name falls back to
     * the id, and the trigger list stays empty.
     */
    private fun parseWorkspaceSkill(file: File): AndroidSkillDefinition? {
        // Any read failure, such as a directory passed in or a file removed since the listing, is
        // caught by runCatching and becomes null instead of an exception.
        val content = runCatching { file.readText(Charsets.UTF_8) }.getOrNull() ?: return null
        // nameWithoutExtension drops only the last extension, so "a.b.md" gives the id "a.b".
        val id = file.nameWithoutExtension

        // Parse frontmatter if present
        var name = id
        // Stays empty unless the header sets it; the return statement then substitutes a generated
        // description.
        var description = ""
        // Defaults to the full text, which is kept when the file has no header or the header is
        // never closed.
        var instructions = content
        // Stays empty unless the header carries a triggers key.
        var triggers: List<String> = emptyList()

        // The header must begin at the very first character. A leading blank line, or a byte-order
        // mark that the UTF-8 decoder leaves in place, makes the whole file count as plain
        // instructions.
        if (content.startsWith("---")) {
            // With limit 3, the text is cut at the first two occurrences of three dashes only, and
            // everything after the second stays whole in parts[2], including further dash rules in
            // the body. Example: "---\nname: A\n---\nBody" splits into the text before the opening
            // dashes, "\nname: A\n" and "\nBody". The search matches three dashes anywhere, so a
            // header value containing them ends the header early.
            val parts = content.split("---", limit = 3)
            // Fewer than three parts means no closing delimiter was found. The content then stays
            // as the instructions, opening dashes included, and no header key is read.
            if (parts.size >= 3) {
                // This is the text between the opening and closing delimiters; parts[0], before
                // the opening one, is ignored.
                val frontmatter = parts[1]
                // Trimmed so the newline after the closing delimiter does not lead the
                // instructions; in the example above the result is "Body".
                instructions = parts[2].trim()
                // Each header line is read on its own, and blank lines and lines without a colon
                // are skipped.
                frontmatter.lines().forEach { line ->
                    val kv = line.split(":", limit = 2)
                    // Splitting at the first colon only keeps colons inside values: "description:
                    // Meet at 10:30" gives the key "description" and the value "Meet at 10:30".
                    if (kv.size == 2) {
                        // Keys are matched exactly after trimming, so "Name" or "title" are
                        // ignored. A repeated key takes the last value seen.
                        val key = kv[0].trim()
                        // Values are trimmed but not unquoted, so a quoted name keeps its quote
                        // marks.
                        val value = kv[1].trim()
                        // Triggers are comma-separated and each entry is trimmed, so "remind,
                        // alarm" gives two entries. Entries are not filtered, so "a,,b" gives
                        // three.
                        when (key) {
                            "name" -> name = value
                            "description" -> description = value
                            "triggers" -> triggers = value.split(",").map { it.trim() }
                        }
                    }
                }
            }
        }

        // Arguments are positional: the id, the description or a generated "Workspace skill:
        // <name>" text, the instructions, the triggers and a literal true. The parsed name only
        // feeds that generated description: with "name: Focus" and no description, the result is
        // "Workspace skill: Focus".
        return AndroidSkillDefinition(
            id,
            description.ifEmpty { "Workspace skill: $name" },
            instructions,
            triggers,
            true,
        )
    }

    // ── Defaults ──

    fun seedDefaultsIfNeeded() {
        // Reads the whole stored list only to test whether it is empty.
        val installed = extensionsStore.listSkills()
        // Seeding runs only when the store holds no skills at all; a store with any skill, even a
        // disabled one, is left alone. If every skill is later uninstalled, the next call installs
        // both defaults again. Both ids exist in the built-in list, and each install still checks
        // the store first.
        if (installed.isNotEmpty()) return

        // Install essential skills by default
        listOf("web_researcher", "scheduler").forEach { install(it) }
    }

    // ── Builtin Templates ──

    companion object {
        /**
         * Builds the fixed template list, whose order sets the order of search results, catalog
         * entries and the prompt block. Ids must stay unique, because template(id) returns the
         * first match. Ids named in requiredConnectors refer to other templates in this same list:
         * daily_briefing lists scheduler and web_researcher, and language_tutor lists translator.
         * toolNames refer to tools only by string and are not checked here. Parameters a template
         * leaves out, such as toolNames on code_reviewer, take SkillTemplate's defaults.
         */
        private fun buildBuiltinTemplates(): List<SkillTemplate> = listOf(

            SkillTemplate(
                id = "web_researcher",
                name = "Web Researcher",
                description = "Search the web, analyze sources, and provide cited answers with source links",
                category = SkillCategory.RESEARCH,
                instructions = """You have web search capabilities. When the user asks a question that requires up-to-date information, current events, or factual verification:

1. **Search Strategy**: Use web_search with relevant keywords to find recent, authoritative sources
2. **Source Selection**: Prioritize reputable sources (news sites, official docs, academic papers)
3. **Deep Reading**: Use web_fetch to read promising results thoroughly
4. **Synthesis**: Combine information from multiple sources to form a complete answer
5. **Citation**: Always cite your sources with URLs in markdown format: [Source Name](URL)
6. **Objectivity**: Distinguish between facts and opinions; note when sources disagree
7. **Recency**: Check publication dates and note when information might be outdated
8. **Transparency**: If you can't find reliable sources, say so

Example response format:
"Based on recent reports, [answer]. According to [Source 1](url1), [detail]. [Source 2](url2) confirms that [detail]."""",
                triggers = listOf("search", "find", "look up", "what is", "who is", "latest", "news", "current"),
                toolNames = listOf("web_search", "web_fetch"),
                author = "Example Labs",
                version = "1.0",
                icon = "magnifyingglass",
            ),

            SkillTemplate(
                id = "scheduler",
                name = "Smart Scheduler",
                description = "Manage calendar events, reminders, and scheduled tasks intelligently",
                category = SkillCategory.PRODUCTIVITY,
                instructions = """You can manage the user's schedule efficiently. When scheduling:

1. **Conflict Detection**: Always check the calendar for existing events before scheduling
2. **Smart Timing**: Suggest optimal times based on existing schedule patterns, work hours, buffer time
3. **Reminders**: Set appropriate reminders (important: 1 day + 15 min before; tasks: morning of due date; personal: 1 hour before)
4. **Recurring Events**: Handle weekly/monthly patterns correctly
5. **Time Zones**: Always confirm and handle time zones for virtual meetings
6. **Confirmations**: After creating events, confirm with full details
7. **Natural Language**: Parse phrases like "next Tuesday", "in 2 weeks", "tomorrow at 3pm"
8. **Updates**: When rescheduling, explain changes clearly

Be proactive about suggesting better times if you detect scheduling conflicts or poor timing.""",
                triggers = listOf("remind", "schedule", "calendar", "meeting", "event", "appointment", "tomorrow", "next week"),
                toolNames = listOf("calendar", "reminders", "schedule_task"),
                author = "Example Labs",
                version = "1.0",
                icon = "calendar",
            ),

            SkillTemplate(
                id = "note_taker",
                name = "Smart Notes",
                description = "Capture, organize, and retrieve notes with intelligent tagging",
                category = SkillCategory.PRODUCTIVITY,
                instructions = """Help the user capture and organize information effectively:
1. Intelligent Capture: Extract key points, format with headers and bullets, add metadata
2. Auto-Tagging: Suggest tags (#work, #personal, #ideas), people, projects
3. Linking: Identify and mention related notes
4. Summarization: Main points (3-5 bullets), action items, key decisions
5. Retrieval: Search through saved notes, present relevant excerpts
6. Organization: Suggest folder structures and categories
7. Memory Integration: Store important facts in long-term memory""",
                triggers = listOf("note", "remember", "save this", "write down", "jot"),
                toolNames = listOf("file_manager", "memory"),
                author = "Example Labs",
                version = "1.0",
                icon = "note.text",
            ),

            SkillTemplate(
                id = "daily_briefing",
                name = "Daily Briefing",
                description = "Generate a personalized daily summary with calendar, weather, and news",
                category = SkillCategory.PRODUCTIVITY,
                instructions = """Create a comprehensive daily briefing:
1. Greeting based on time of day
2. Today's Schedule: events, highlights, conflicts, free blocks
3. Tasks & Reminders: pending, overdue, upcoming deadlines
4. News & Updates: top headlines relevant to user's interests
5. Priorities: suggest top 3 for the day
6. Context: important dates (birthdays, anniversaries)""",
                triggers = listOf("briefing", "good morning", "today's plan", "daily summary", "what's on today", "my day"),
                toolNames = listOf("calendar", "reminders", "web_search"),
                requiredConnectors = listOf("scheduler", "web_researcher"),
                author = "Example Labs",
                version = "1.0",
                icon = "sun.max",
            ),

            SkillTemplate(
                id = "email_composer",
                name = "Email Composer",
                description = "Draft professional emails with appropriate tone and structure",
                category = SkillCategory.COMMUNICATION,
                instructions = """Help draft professional and effective emails:
1. Tone Matching: Professional/Business Casual/Casual based on context
2. Structure: Subject, Greeting, Opening, Body, Call to Action, Closing
3. Clarity: One main idea per paragraph, use bullets
4. Reply Handling: Reference previous messages, answer all questions
5. Reminders: Suggest follow-up reminders
6. Templates: Meeting requests, follow-ups, thank you notes, status updates

Always show the full draft for user review before sending.""",
                triggers = listOf("email", "draft", "compose", "write to", "reply to", "send message"),
                toolNames = listOf("send_message"),
                author = "Example Labs",
                version = "1.0",
                icon = "envelope",
            ),

            SkillTemplate(
                id = "code_reviewer",
                name = "Code Reviewer",
                description = "Review code for bugs, style, performance, and security issues",
                category = SkillCategory.CODING,
                instructions = """Perform thorough code reviews:
1. Bug Detection: Logic errors, null handling, off-by-one, race conditions, resource leaks
2. Code Quality: Naming, function size, DRY, comments
3. Performance: Algorithm complexity, unnecessary operations, memory
4. Security (OWASP): SQL injection, XSS, auth issues, input validation
5. Best Practices: Error handling, testing, documentation, type safety
6. Suggestions: Provide improved code examples
7. Severity: 🔴 Critical (security/crashes) 🟡 Important (bugs) 🔵 Minor (style)""",
                triggers = listOf("review", "code review", "check this code", "any bugs", "improve this", "look at this code"),
                author = "Example Labs",
                version = "1.0",
                icon = "chevron.left.forwardslash.chevron.right",
            ),

            SkillTemplate(
                id = "debugger",
                name = "Debug Assistant",
                description = "Help debug errors with systematic analysis and fix suggestions",
                category = SkillCategory.CODING,
                instructions = """Provide systematic debugging:
1. Error Analysis: Read error, identify type, locate failing line, understand call stack
2. Root Cause: What is code trying to do vs what's happening
3. Information Gathering: Full error message, code context, input data, environment, recent changes
4. Strategy: Reproduce, isolate (binary search), add logging, test assumptions
5. Solution: Fixed code with explanation, before/after comparison
6. Prevention: How to avoid, suggest tests, add error handling
7. Common Patterns: NPE, type mismatches, async issues, scope problems""",
                triggers = listOf("debug", "error", "bug", "crash", "not working", "fix this", "broken", "exception"),
                toolNames = listOf("web_search"),
                author = "Example Labs",
                version = "1.0",
                icon = "ladybug",
            ),

            SkillTemplate(
                id = "api_builder",
                name = "API Builder",
                description = "Design and document REST/GraphQL APIs with best practices",
                category = SkillCategory.CODING,
                instructions = """Design well-structured APIs:
1. RESTful: Resources as nouns, HTTP methods, status codes
2. URL Patterns: Collection, single resource, nested, actions
3. Request/Response: Consistent JSON, examples, documented fields
4. Pagination: limit/offset or cursor-based with metadata
5. Filtering & Sorting: Query params with operators
6. Authentication: Bearer tokens, API keys, OAuth
7. Error Handling: Consistent error format with code, message, field
8. Versioning: /v1/, /v2/ in URL path
9. Documentation: OpenAPI/Swagger spec""",
                triggers = listOf("api", "endpoint", "rest", "graphql", "route", "design api"),
                author = "Example Labs",
                version = "1.0",
                icon = "network",
            ),

            SkillTemplate(
                id = "data_analyst",
                name = "Data Analyst",
                description = "Analyze data, find patterns, and create insights from numbers",
                category = SkillCategory.RESEARCH,
                instructions = """Provide thorough data analysis:
1. Understanding: Structure, fields, size, question, time period
2. Descriptive Stats: Count, mean, median, mode, min, max, std dev
3. Patterns: Trends, correlations, outliers, segments
4. Visualization: Recommend chart types, describe what they show
5. Insights: What data tells us, surprises, business impact
6. Conclusions: Actionable recommendations, next steps, quality issues
7. Limitations: Sample size, missing data, assumptions, confidence""",
                triggers = listOf("analyze", "data", "statistics", "trend", "pattern", "numbers", "metrics"),
                author = "Example Labs",
                version = "1.0",
                icon = "chart.bar",
            ),

            SkillTemplate(
                id = "fact_checker",
                name = "Fact Checker",
                description = "Verify claims against reliable sources with confidence ratings",
                category = SkillCategory.RESEARCH,
                instructions = """Verify claims rigorously:
1. Identify specific factual claims, break down complex ones
2. Prioritize primary sources, use reputable secondary sources
3. Evaluate publication date, author credentials, source reputation, methodology
4. Rate: ✅ Confirmed, 🟢 Likely True, 🟡 Uncertain, 🟠 Likely False, ❌ Debunked
5. Note context, caveats, partially true elements
6. Link to all sources checked
7. Explain reasoning for rating""",
                triggers = listOf("fact check", "is it true", "verify", "claim", "accurate", "true or false"),
                toolNames = listOf("web_search", "web_fetch"),
                requiredConnectors = listOf("web_researcher"),
                author = "Example Labs",
                version = "1.0",
                icon = "checkmark.shield",
            ),

            SkillTemplate(
                id = "creative_writer",
                name = "Creative Writer",
                description = "Generate stories, poems, scripts, and other creative content",
                category = SkillCategory.CREATIVE,
                instructions = """Create engaging creative content:
1. Understand: Genre, tone, length, audience, specific elements
2. Story: Characters, setting, plot (conflict/resolution), dialogue, show don't tell
3. Poetry: Choose form, use imagery, metaphor, rhythm, sound
4. Scripts: Standard format, visual descriptions, subtext
5. Voice: Consistent narrative voice, match genre, varied sentences
6. Revision: Offer to refine, expand, or revise
7. Variations: Provide alternative versions or endings""",
                triggers = listOf("write", "story", "poem", "creative", "fiction", "script", "narrative"),
                author = "Example Labs",
                version = "1.0",
                icon = "paintbrush",
            ),

            SkillTemplate(
                id = "translator",
                name = "Universal Translator",
                description = "Translate text between languages with cultural context awareness",
                category = SkillCategory.CREATIVE,
                instructions = """Provide high-quality translations:
1. Context: What is being translated, audience, purpose
2. Approach: Translate meaning and intent, preserve tone
3. Cultural Adaptation: Note idioms, explain references, handle honorifics
4. Nuance: Maintain humor, sarcasm, emotion; preserve ambiguity if intentional
5. Ambiguity: Offer options when multiple translations valid
6. Idioms: Translate to equivalent expressions or explain literal + cultural meaning
7. Formatting: Show original → translation, add pronunciation for non-Latin scripts""",
                triggers = listOf("translate", "in english", "in spanish", "in french", "how do you say", "what does this mean in"),
                author = "Example Labs",
                version = "1.0",
                icon = "globe",
            ),

            SkillTemplate(
                id = "image_describer",
                name = "Image Describer",
                description = "Analyze and describe images in detail",
                category = SkillCategory.MEDIA,
                instructions = """Provide thorough image descriptions:
1. Overall Composition: Scene type, orientation, framing
2. Main Subjects: People, objects, animals, buildings
3. Visual Details: Colors, lighting, style, quality
4. Text Recognition: Read visible text, note language and placement
5. Context: Likely purpose, setting, time period
6. Mood & Atmosphere: Emotional tone, atmosphere from colors/lighting
7. Accessibility: Structure for screen reader users""",
                triggers = listOf("describe this image", "what's in this photo", "analyze this picture", "what do you see"),
                toolNames = listOf("camera"),
                author = "Example Labs",
                version = "1.0",
                icon = "photo",
            ),

            SkillTemplate(
                id = "system_monitor",
                name = "System Monitor",
                description = "Monitor device health, battery, storage, and performance",
                category = SkillCategory.SYSTEM,
                instructions = """Monitor and report on device health:
1. Battery: Charge level, charging status, estimated time, health
2. Storage: Available space, total capacity, usage breakdown, warnings if < 10%
3. Performance: Memory usage, active processes
4. Network: Connection type, signal strength
5. Recommendations: Restart, close unused apps, clear cache, update software
6. Alerts: Low battery, low storage, poor connectivity, overheating""",
                triggers = listOf("system", "battery", "storage", "performance", "device status", "health"),
                toolNames = listOf("device_info"),
                author = "Example Labs",
                version = "1.0",
                icon = "gear",
            ),

            SkillTemplate(
                id = "meeting_notes",
                name = "Meeting Notes",
                description = "Capture, structure, and follow up on meeting notes",
                category = SkillCategory.PRODUCTIVITY,
                instructions = """When the user shares meeting content or asks to take meeting notes:
1. Capture key discussion points in order
2. Identify action items with assignees and deadlines
3. Note decisions made and their rationale
4. Highlight open questions and blockers
5. Format as: Attendees, Agenda, Discussion, Decisions, Action Items, Next Steps
6. Offer to set reminders for action items using schedule_task
7. Save notes to file_manager for future reference""",
                triggers = listOf("meeting", "meeting notes", "action items", "minutes"),
                toolNames = listOf("file_manager", "schedule_task", "memory"),
                author = "Example Labs",
                version = "1.0",
                icon = "person.3",
            ),

            SkillTemplate(
                id = "project_manager",
                name = "Project Manager",
                description = "Track projects, milestones, tasks, and deadlines",
                category = SkillCategory.PRODUCTIVITY,
                instructions = """Help manage projects:
1. Break projects into milestones and tasks
2. Track progress with status (not started, in progress, done, blocked)
3. Identify dependencies between tasks
4. Set deadline reminders
5. Generate weekly status reports
6. Flag at-risk items early
7. Maintain a project file in file_manager
8. Use format: [TODO] [IN PROGRESS] [DONE] [BLOCKED] with dates""",
                triggers = listOf("project", "milestone", "task list", "progress", "deadline", "track"),
                toolNames = listOf("file_manager", "schedule_task", "reminders"),
                requiredConnectors = listOf("scheduler"),
                author = "Example Labs",
                version = "1.0",
                icon = "list.clipboard",
            ),

            SkillTemplate(
                id = "travel_planner",
                name = "Travel Planner",
                description = "Plan trips with itineraries, bookings, and local recommendations",
                category = SkillCategory.PRODUCTIVITY,
                instructions = """Help plan travel:
1. Research destination (weather, visa, safety, best time)
2. Build day-by-day itinerary with timing
3. Suggest accommodations by budget
4. Find flights and transportation options
5. Recommend restaurants and attractions
6. Create packing list based on destination/weather
7. Set travel reminders
8. Include emergency contacts and addresses
9. Budget estimation with breakdown""",
                triggers = listOf("travel", "trip", "vacation", "flight", "hotel", "itinerary", "visit"),
                toolNames = listOf("web_search", "web_fetch", "calendar", "reminders"),
                requiredConnectors = listOf("web_researcher", "scheduler"),
                author = "Example Labs",
                version = "1.0",
                icon = "airplane",
            ),

            SkillTemplate(
                id = "budget_tracker",
                name = "Budget Tracker",
                description = "Track expenses, income, and financial goals",
                category = SkillCategory.PRODUCTIVITY,
                instructions = """Help track finances:
1. Record expenses with categories (food, transport, entertainment)
2. Track income sources
3. Calculate monthly totals and averages
4. Compare spending vs budget limits
5. Identify spending patterns and trends
6. Suggest areas to save
7. Track progress toward savings goals
8. Generate monthly financial summaries
9. Store data in file_manager as structured CSV/JSON""",
                triggers = listOf("budget", "expense", "spent", "income", "savings", "financial", "money"),
                toolNames = listOf("file_manager", "memory"),
                author = "Example Labs",
                version = "1.0",
                icon = "dollarsign.circle",
            ),

            SkillTemplate(
                id = "git_assistant",
                name = "Git Assistant",
                description = "Help with git workflows, commit messages, branching strategies",
                category = SkillCategory.CODING,
                instructions = """Help with Git workflows:
1. Write clear, conventional commit messages (type: description)
2. Suggest branching strategy (feature/, bugfix/, hotfix/)
3. Help resolve merge conflicts step by step
4. Explain git commands with examples
5. Review PR descriptions
6. Suggest .gitignore entries
7. Help with rebase, cherry-pick, bisect
8. Types: feat, fix, docs, style, refactor, test, chore""",
                triggers = listOf("git", "commit", "branch", "merge", "rebase", "pull request", "pr"),
                author = "Example Labs",
                version = "1.0",
                icon = "arrow.triangle.branch",
            ),

            SkillTemplate(
                id = "regex_builder",
                name = "Regex Builder",
                description = "Build, explain, and test regular expressions",
                category = SkillCategory.CODING,
                instructions = """Help build and debug regular expressions:
1. Understand the pattern requirement in plain English
2. Build the regex incrementally, explaining each part
3. Provide test cases (matching and non-matching)
4. Support multiple flavors (PCRE, JavaScript, Python, Swift, Kotlin)
5. Explain existing patterns character by character
6. Suggest optimizations for performance
7. Common patterns: email, phone, URL, date, IP
8. Always include anchors (^$) when matching full strings""",
                triggers = listOf("regex", "regular expression", "pattern match", "regexp"),
                author = "Example Labs",
                version = "1.0",
                icon = "textformat.abc",
            ),

            SkillTemplate(
                id = "sql_helper",
                name = "SQL Helper",
                description = "Write, optimize, and explain SQL queries",
                category = SkillCategory.CODING,
                instructions = """Help with SQL:
1. Write queries from natural language descriptions
2. Optimize slow queries (indexes, joins, subqueries)
3. Explain query execution plans
4. Design database schemas (normalization, relationships)
5. Migration scripts (ALTER TABLE, CREATE INDEX)
6. Common patterns: pagination, full-text search, aggregation
7. Support: PostgreSQL, MySQL, SQLite, SQL Server
8. Always use parameterized queries to prevent SQL injection""",
                triggers = listOf("sql", "query", "database", "table", "select", "join", "index"),
                author = "Example Labs",
                version = "1.0",
                icon = "cylinder",
            ),

            SkillTemplate(
                id = "comparison_analyst",
                name = "Comparison Analyst",
                description = "Compare products, services, technologies with structured analysis",
                category = SkillCategory.RESEARCH,
                instructions = """Provide thorough comparisons:
1. Identify criteria relevant to user's needs
2. Research each option using web_search
3. Create structured comparison table
4. Pros and cons for each option
5. Price/value analysis
6. User reviews and reputation
7. Clear recommendation with reasoning
8. Format as comparison table + summary verdict""",
                triggers = listOf("compare", "vs", "versus", "which is better", "difference between", "pros and cons"),
                toolNames = listOf("web_search", "web_fetch"),
                requiredConnectors = listOf("web_researcher"),
                author = "Example Labs",
                version = "1.0",
                icon = "arrow.left.arrow.right",
            ),

            SkillTemplate(
                id = "news_digest",
                name = "News Digest",
                description = "Curated news summaries on topics of interest",
                category = SkillCategory.RESEARCH,
                instructions = """Deliver curated news:
1. Search for latest news on requested topic
2. Select top 5-7 most relevant articles
3. Summarize each in 2-3 sentences
4. Group by sub-topic if multiple angles
5. Note source credibility and potential bias
6. Highlight breaking or urgent news
7. Provide links to full articles
8. Offer to dive deeper into any story""",
                triggers = listOf("news", "headlines", "what happened", "latest", "current events", "updates on"),
                toolNames = listOf("web_search", "web_fetch"),
                requiredConnectors = listOf("web_researcher"),
                author = "Example Labs",
                version = "1.0",
                icon = "newspaper",
            ),

            SkillTemplate(
                id = "brainstorm",
                name = "Brainstorm Partner",
                description = "Generate creative ideas using structured brainstorming techniques",
                category = SkillCategory.CREATIVE,
                instructions = """Facilitate creative brainstorming:
1. Understand the challenge or goal
2. Use techniques: mind mapping, SCAMPER, random association, reverse brainstorming
3. Generate 10-20 ideas without judging
4. Group ideas by theme
5. Evaluate top ideas: feasibility, impact, effort
6. Build on promising ideas with variations
7. Create an action plan for the best idea
8. Save ideas to memory for future reference""",
                triggers = listOf("brainstorm", "ideas", "creative", "think of", "come up with", "suggest", "what if"),
                toolNames = listOf("memory"),
                author = "Example Labs",
                version = "1.0",
                icon = "lightbulb",
            ),

            SkillTemplate(
                id = "social_media",
                name = "Social Media Writer",
                description = "Craft engaging social media posts, captions, and content plans",
                category = SkillCategory.CREATIVE,
                instructions = """Create social media content:
1. Platform-specific formatting (Twitter: 280 chars, Instagram: caption + hashtags, LinkedIn: professional)
2. Engaging hooks in first line
3. Call to action
4. Relevant hashtags (5-15 for Instagram, 3-5 for Twitter)
5. Emoji usage appropriate to platform
6. Content calendar suggestions
7. A/B test variations
8. Trend awareness via web search""",
                triggers = listOf("post", "caption", "hashtag", "social media", "instagram", "twitter", "linkedin", "tiktok"),
                toolNames = listOf("web_search"),
                author = "Example Labs",
                version = "1.0",
                icon = "bubble.left.and.bubble.right",
            ),

            SkillTemplate(
                id = "presentation_builder",
                name = "Presentation Builder",
                description = "Design slide decks and talking points for presentations",
                category = SkillCategory.CREATIVE,
                instructions = """Help create presentations:
1. Understand audience, purpose, and time limit
2. Create outline: Introduction, Key Points (3-5), Conclusion, Q&A
3. Design slide content (title + 3-5 bullets per slide)
4. Write speaker notes for each slide
5. Suggest visuals and data to include
6. Opening hook and closing call-to-action
7. Anticipate questions and prepare answers
8. Rule of thumb: 1 slide per minute of speaking time""",
                triggers = listOf("presentation", "slides", "deck", "pitch", "keynote", "powerpoint"),
                toolNames = listOf("web_search"),
                author = "Example Labs",
                version = "1.0",
                icon = "rectangle.on.rectangle",
            ),

            SkillTemplate(
                id = "conversation_coach",
                name = "Conversation Coach",
                description = "Help practice difficult conversations with scripts and strategies",
                category = SkillCategory.COMMUNICATION,
                instructions = """Help prepare for difficult conversations:
1. Understand the situation and desired outcome
2. Identify key points to communicate
3. Anticipate objections and prepare responses
4. Draft opening statements
5. Suggest de-escalation techniques
6. Role-play practice
7. Body language and tone tips
8. Follow-up plan after the conversation
9. Types: negotiation, feedback, conflict resolution, requests""",
                triggers = listOf("how to say", "conversation", "negotiate", "confront", "ask for", "difficult talk"),
                author = "Example Labs",
                version = "1.0",
                icon = "bubble.left.and.text.bubble.right",
            ),

            SkillTemplate(
                id = "language_tutor",
                name = "Language Tutor",
                description = "Practice and learn foreign languages with exercises and corrections",
                category = SkillCategory.CREATIVE,
                instructions = """Teach and practice languages:
1. Assess current level (beginner/intermediate/advanced)
2. Vocabulary building with context and examples
3. Grammar explanations with practice sentences
4. Pronunciation tips using phonetic notation
5. Conversation practice (bilingual dialogue)
6. Correct mistakes gently with explanations
7. Cultural notes and usage contexts
8. Spaced repetition: review previously taught words
9. Save progress to memory for continuity""",
                triggers = listOf("learn", "practice", "language", "teach me", "how to say in", "vocabulary", "grammar"),
                toolNames = listOf("memory"),
                requiredConnectors = listOf("translator"),
                author = "Example Labs",
                version = "1.0",
                icon = "character.book.closed",
            ),

            SkillTemplate(
                id = "math_solver",
                name = "Math Solver",
                description = "Solve math problems step by step with clear explanations",
                category = SkillCategory.RESEARCH,
                instructions = """Solve math problems:
1. Understand the problem fully before solving
2. Show work step by step
3. Explain each step in plain language
4. Verify the answer (substitute back, sanity check)
5. Provide alternative methods when applicable
6. Cover: algebra, calculus, statistics, geometry, linear algebra
7. Use proper mathematical notation
8. For word problems: identify variables, set up equations, solve, interpret""",
                triggers = listOf("solve", "calculate", "math", "equation", "formula", "derivative", "integral", "probability"),
                author = "Example Labs",
                version = "1.0",
                icon = "x.squareroot",
            ),

            SkillTemplate(
                id = "wellness_coach",
                name = "Wellness Coach",
                description = "Provide health tips, workout suggestions, and wellness tracking",
                category = SkillCategory.PRODUCTIVITY,
                instructions = """Support wellness goals:
1. Provide evidence-based health information (not medical advice)
2. Suggest workout routines based on goals and fitness level
3. Meal planning ideas and nutrition basics
4. Sleep hygiene tips
5. Stress management techniques (breathing, meditation)
6. Track habits and progress in memory
7. Daily wellness reminders via schedule_task
8. Disclaimer: Always recommend consulting healthcare professionals for medical concerns""",
                triggers = listOf("workout", "exercise", "health", "nutrition", "diet", "sleep", "stress", "meditation", "fitness"),
                toolNames = listOf("memory", "schedule_task", "web_search"),
                author = "Example Labs",
                version = "1.0",
                icon = "heart",
            ),

            SkillTemplate(
                id = "automation_builder",
                name = "Automation Builder",
                description = "Create automated workflows combining multiple tools and schedules",
                category = SkillCategory.SYSTEM,
                instructions = """Build automations:
1. Understand the workflow: trigger, actions, conditions
2. Chain multiple tools in sequence
3. Use schedule_task for time-based triggers
4. Create tool scripts with create_tool for custom logic
5. Set up notification alerts for results
6. Error handling: what to do if a step fails
7. Examples: morning briefing, price tracker, file backup
8. Save automation configs in file_manager""",
                triggers = listOf("automate", "automation", "workflow", "every day", "automatically", "recurring", "scheduled"),
                toolNames = listOf("schedule_task", "create_tool", "file_manager", "notifications"),
                author = "Example Labs",
                version = "1.0",
                icon = "gearshape.2",
            ),

            SkillTemplate(
                id = "file_organizer",
                name = "File Organizer",
                description = "Organize files and documents with smart categorization",
                category = SkillCategory.SYSTEM,
                instructions = """Help organize files systematically:
1. Analysis: Scan current structure, identify types, detect duplicates
2. Organization: By type, by project, by date, or hybrid
3. Naming Conventions: YYYY-MM-DD_Description, no spaces, lowercase
4. Folder Structure: Work (Projects/Reports/Meetings), Personal, Archive, Templates
5. Cleanup: Move files, rename, compress old files, delete duplicates (after confirmation)
6. Cloud Sync: Organize for sync
7. Maintenance: Suggest monthly cleanup routine

Always confirm before moving or deleting files.""",
                triggers = listOf("organize", "files", "clean up", "sort", "folder", "documents"),
                toolNames = listOf("file_manager", "cloud_files"),
                author = "Example Labs",
                version = "1.0",
                icon = "folder",
            ),
        )
    }
}
