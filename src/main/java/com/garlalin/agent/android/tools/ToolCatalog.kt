/*
 * Keeps an in-memory registry of tool metadata keyed by name, alongside an insertion-ordered set
 * of active tool names. register stores each entry with a normalized keyword set built from its
 * own keywords, its category's generic keywords and its name, and activates core entries at once.
 * Other entries become active through activate, activateCategory or autoActivate, which matches a
 * user message against those keywords. Lookups, searches and text summaries all read the same two
 * collections, and all text matching goes through normalizeCatalogText and catalogTextMatches. The
 * companion builds the default catalog from a built-in list whose category, keywords and core flag
 * are adjusted by overrides before registration. The file also has lenient JSON argument readers
 * that turn primitive values into strings, numbers, booleans or lists.
 */
package com.garlalin.agent.android.tools

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * The entries map and the active set are the only state, and every query reads them live rather
 * than from a cached copy.
 */
class ToolCatalog {
    /**
     * Keyed by tool name. Registering a name again replaces its entry but keeps the position it
     * first had, because a LinkedHashMap does not reorder a key when it is put again.
     */
    private val entries = linkedMapOf<String, ToolCatalogEntry>()
    /**
     * Active tool names in the order they were first activated, which is the order getActiveNames
     * reports. unregister removes a name from both collections, so every name here stays a key of
     * entries.
     */
    private val active = linkedSetOf<String>()

    /**
     * Example: web_search with no own keywords in SEARCH gets search, find, look up, browse and
     * web from its category. Both forms of its name normalize to "web search", so the set ends
     * with six keywords. Keywords that normalize to blank are dropped.
     */
    fun register(entry: ToolCatalogEntry) {
        // Own keywords, category keywords and the tool name (raw and with spaces), all normalized.
        val normalizedKeywords = (entry.keywords + categoryKeywords(entry.category) + entry.name + entry.name.replace("_", " "))
            .map(::normalizeCatalogText)
            .filter(String::isNotBlank)
            .toSet()
        // The stored copy carries only normalized keywords, so autoActivate and search compare
        // normalized text on both sides.
        entries[entry.name] = entry.copy(keywords = normalizedKeywords)
        // Nothing here removes a name from active. A name that was active stays active even if it
        // is re-registered as non-core.
        if (entry.isCore) {
            active += entry.name
        }
    }

    /**
     * Only registered names can be activated. Activating a name that is already active still
     * returns true and keeps its original place in the order.
     */
    fun activate(name: String): Boolean {
        if (!entries.containsKey(name)) return false
        active += name
        return true
    }

    /**
     * Returns false for unknown names, for core entries, and for names that were not active. Only
     * the last of these reaches the set removal, whose result is returned.
     */
    fun deactivate(name: String): Boolean {
        val entry = entries[name] ?: return false
        if (entry.isCore) return false
        return active.remove(name)
    }

    /**
     * Unlike deactivate, this also removes core entries, together with their active flag.
     */
    fun unregister(name: String): Boolean {
        if (entries.remove(name) == null) return false
        active.remove(name)
        return true
    }

    /**
     * Returns only the names this call newly activated, in registration order, and an empty list
     * when nothing matched. Example: the keyword "analyze sources" matches the message "Analyze
     * these sources" through the token rule even though it is not a substring.
     */
    fun autoActivate(message: String): List<String> {
        // The message is normalized once here, while the keywords were normalized at registration,
        // so both sides share one form.
        val normalized = normalizeCatalogText(message)
        val activated = mutableListOf<String>()
        entries.forEach { (name, entry) ->
            if (name in active) return@forEach
            // The message is the haystack and each keyword is the needle. Every word of a keyword
            // must be found in the message, but any single keyword is enough to activate the tool.
            if (entry.keywords.any { catalogTextMatches(normalized, it) }) {
                active += name
                activated += name
            }
        }
        return activated
    }

    fun isActive(name: String): Boolean = name in active

    /**
     * toList copies the set, so the caller's list does not change when activation changes later.
     */
    fun getActiveNames(): List<String> = active.toList()

    fun getEntries(): List<ToolCatalogEntry> = entries.values.toList()

    /**
     * Here the query is the needle, and each field of an entry is a haystack checked on its own. A
     * multi-word query must be matched within one field; words found in different fields do not
     * combine. Name, description and category are normalized on each call, while keywords already
     * are. Example: "pdf" matches every entry registered under FILES, because "pdf" is one of that
     * category's keywords. Results are sorted by name, not by registration order.
     */
    fun search(query: String): List<ToolCatalogEntry> {
        val normalized = normalizeCatalogText(query)
        if (normalized.isBlank()) return emptyList()
        return entries.values.filter { entry ->
            catalogTextMatches(normalizeCatalogText(entry.name), normalized) ||
                catalogTextMatches(normalizeCatalogText(entry.description), normalized) ||
                catalogTextMatches(normalizeCatalogText(entry.category.wireName), normalized) ||
                entry.keywords.any { catalogTextMatches(it, normalized) }
        }.sortedBy { it.name }
    }

    /**
     * Lists only categories that have at least one registered entry, sorted alphabetically by wire
     * name.
     */
    fun categories(): List<String> = entries.values.map { it.category.wireName }.distinct().sorted()

    /**
     * Only trims and lowercases, without full normalization, and then needs an exact wire-name
     * match. So " Search " finds the search tools, but "web search" finds nothing.
     */
    fun toolsInCategory(category: String): List<ToolCatalogEntry> {
        val normalized = category.trim().lowercase()
        if (normalized.isBlank()) return emptyList()
        return entries.values.filter { it.category.wireName == normalized }.sortedBy { it.name }
    }

    /**
     * Activates every tool of the category and returns those that were not already active, sorted
     * by name. A blank or unknown category activates nothing.
     */
    fun activateCategory(category: String): List<String> {
        val activated = mutableListOf<String>()
        toolsInCategory(category).forEach { entry ->
            if (active.add(entry.name)) {
                activated += entry.name
            }
        }
        return activated
    }

    /**
     * Produces one section per category, in alphabetical order, with its tools sorted by name.
     * Example: "[search]" on one line, then "- web_search [active]: Search the web for titles,
     * links and snippets." Sections are separated by one blank line.
     */
    fun catalogSummary(): String {
        if (entries.isEmpty()) return "No registered tools."
        return categories().joinToString("\n\n") { category ->
            val tools = toolsInCategory(category)
            // Each section ends with a newline after its last tool. trimEnd removes it, so joining
            // with "\n\n" leaves exactly one blank line between sections.
            buildString {
                append("[")
                append(category)
                append("]")
                append('\n')
                tools.forEach { entry ->
                    append("- ")
                    append(entry.name)
                    if (entry.name in active) {
                        append(" [active]")
                    }
                    append(": ")
                    append(entry.description)
                    append('\n')
                }
            }.trimEnd()
        }
    }

    /**
     * Lists inactive tools in registration order, one per line, without grouping by category.
     */
    fun inactiveSummary(): String {
        val inactive = entries.values.filter { it.name !in active }
        if (inactive.isEmpty()) return "All registered tools are active."
        return inactive.joinToString("\n") { "- ${it.name}: ${it.description}" }
    }

    companion object {
        /**
         * Goes through register, so the core flags left after overrides decide which tools start
         * active.
         */
        fun default(): ToolCatalog {
            val catalog = ToolCatalog()
            builtInEntries().forEach(catalog::register)
            return catalog
        }

        /**
         * Keywords here are raw text and are normalized only when registered. Example: date_time
         * is listed as a core CORE tool, but its override makes it a non-core SYSTEM tool. So in
         * the default catalog it starts inactive and gets SYSTEM category keywords.
         */
        fun builtInEntries(): List<ToolCatalogEntry> {
            return applyBuiltInMetadataOverrides(
                listOf(
            ToolCatalogEntry("memory", "Store and recall long-term semantic memory.", ToolCategory.AI, isCore = true),
            ToolCatalogEntry("knowledge_base", "Store, query and manage persistent knowledge-base documents.", ToolCategory.AI, setOf("knowledge", "document", "upload", "rag", "knowledge base", "знани", "документ", "загрузи", "база знаний"), isCore = true),
            ToolCatalogEntry("web_search", "Search the web for titles, links and snippets.", ToolCategory.SEARCH, isCore = true),
            ToolCatalogEntry("deep_research", "Run multi-step research by generating sub-queries, searching, fetching sources, and synthesizing findings.", ToolCategory.SEARCH, keywords = setOf("research", "deep research", "investigate", "analyze sources", "исследуй", "разберись")),
            ToolCatalogEntry("date_time", "Get current date/time, parse dates, and do timezone or date arithmetic.", ToolCategory.CORE, isCore = true),
            ToolCatalogEntry("calculator", "Evaluate math expressions and convert units.", ToolCategory.CORE, isCore = true),
            ToolCatalogEntry("todo", "Manage step-by-step task checklists.", ToolCategory.SCHEDULING, isCore = true),
            ToolCatalogEntry("task", "Manage persistent project tasks that survive app restarts.", ToolCategory.SCHEDULING, setOf("task", "project task", "backlog", "ticket", "задача", "бэклог"), isCore = true),
            ToolCatalogEntry("tool_catalog", "List, activate, and deactivate tools.", ToolCategory.SYSTEM, isCore = true),
            ToolCatalogEntry("store_search", "Search the Spectrion marketplace and manage local optional tool activation.", ToolCategory.STORE, setOf("store", "marketplace", "browse tools", "install tool", "community", "магазин", "маркетплейс", "установи", "сообществ"), isCore = true),
            ToolCatalogEntry("device_info", "Inspect platform, locale, runtime and device capabilities.", ToolCategory.SYSTEM, setOf("device", "battery", "storage", "model", "android version", "system info", "устройств", "батаре", "памят", "модель", "версия android", "информац о систем"), isCore = true),
            ToolCatalogEntry("clipboard", "Read from and write to the device clipboard.", ToolCategory.SYSTEM, setOf("clipboard", "copy", "paste", "copied", "буфер обмен", "копир", "вставь", "скопируй"), isCore = true),
            ToolCatalogEntry("self_config", "Inspect and update the agent's own configuration and capabilities.", ToolCategory.SYSTEM, setOf("config", "setting", "change name", "change persona", "change model", "switch model", "настрой", "измени имя", "смени модель", "переключи модель", "конфигурац"), isCore = true),
            ToolCatalogEntry("extensions", "Manage skills, MCP server inventory, plugin state, and per-chat skill activation.", ToolCategory.AI, setOf("skill", "skills", "plugin", "plugins", "mcp", "extension", "extensions", "навык", "плагин"), isCore = true),
            ToolCatalogEntry("create_tool", "Create, test, inspect, edit and manage custom scripted tools that persist across sessions.", ToolCategory.AI, setOf("tool", "custom tool", "scripted tool", "dynamic tool", "create tool", "build tool", "make tool", "new tool", "edit tool", "tool builder", "создай инструмент", "сделай инструмент", "новый инструмент", "кастомный инструмент"), isCore = true),
            ToolCatalogEntry("render_ui", "Render an inline native UI from an A2UI JSON specification.", ToolCategory.MEDIA, setOf("render ui", "ui", "canvas", "panel", "a2ui", "отрисуй интерфейс", "интерфейс"), isCore = true),
            ToolCatalogEntry("mesh_transfer", "Transfer files and images to a paired peer device over Device Mesh.", ToolCategory.FILES, setOf("mesh", "transfer to device", "send to mac", "send to phone", "передай на устройство", "mesh transfer"), isCore = true),
            ToolCatalogEntry("remote_cli", "Deploy and manage remote Spectrion CLI Docker instances through the Spectrion server.", ToolCategory.SYSTEM, setOf("remote cli", "deploy cli", "server deploy", "docker deploy", "удаленный cli", "деплой"), isCore = true),
            ToolCatalogEntry("text_transform", "Transform and analyze text strings.", ToolCategory.SYSTEM, isCore = true),
            ToolCatalogEntry("password_gen", "Generate secure random passwords.", ToolCategory.SYSTEM, isCore = true),
            ToolCatalogEntry("web_fetch", "Fetch web pages and extract text, metadata, links or images.", ToolCategory.SEARCH, isCore = true),
            ToolCatalogEntry("web_automate", "Control a live in-app browser session, interact with indexed elements, inspect DOM state, and run JavaScript.", ToolCategory.SEARCH, setOf("browser automation", "web automate", "click page", "fill form", "open site", "браузер", "автоматизация сайта", "заполни форму"), isCore = true),
            ToolCatalogEntry("location", "Search places, directions, nearby locations, geocode and distance.", ToolCategory.SYSTEM, setOf("location", "map", "maps", "directions", "nearby", "distance", "где я", "карта", "маршрут", "рядом", "расстояние")),
            ToolCatalogEntry("geofence_trigger", "Create, list and manage geofence triggers that fire on arrival or departure from saved places.", ToolCategory.SCHEDULING, setOf("geofence", "arrival trigger", "leave place", "enter place", "exit place", "arrive home", "прибытие", "ушел", "геозона", "геофенс")),
            ToolCatalogEntry("weather", "Current weather conditions and multi-day forecasts.", ToolCategory.SYSTEM, setOf("weather", "forecast", "temperature", "rain", "погода", "прогноз", "температура", "дождь")),
            ToolCatalogEntry("health", "Read Health Connect steps, heart rate, sleep and workout data.", ToolCategory.SYSTEM, setOf("health", "steps", "heart rate", "sleep", "workout", "fitness", "здоровье", "шаги", "пульс", "сон", "тренировка")),
            ToolCatalogEntry("calendar", "List and create events in the Android calendar provider.", ToolCategory.SCHEDULING, setOf("calendar", "event", "meeting", "schedule", "календарь", "событие", "встреча")),
            ToolCatalogEntry("contacts", "Search, list and create contacts from the Android contacts provider.", ToolCategory.COMMUNICATION, setOf("contacts", "contact", "phone number", "email address", "контакты", "контакт", "номер", "почта")),
            ToolCatalogEntry("reminders", "Manage app-local reminders on Android as the replacement for iOS Reminders.", ToolCategory.SCHEDULING, setOf("reminder", "reminders", "todo app", "task", "напоминание", "напомни", "задача")),
            ToolCatalogEntry("notes", "Create, list, search and read local personal notes.", ToolCategory.FILES, setOf("note", "notes", "memo", "journal", "заметка", "заметки", "запиши")),
            ToolCatalogEntry("cloud_files", "Read, write, list and search local or shared Android document storage.", ToolCategory.FILES, setOf("documents", "cloud files", "shared files", "file storage", "документы", "облако", "файлы")),
            ToolCatalogEntry("notification", "Schedule, list and cancel local Android notifications.", ToolCategory.COMMUNICATION, setOf("notification", "notify", "alert", "remind", "уведомление", "уведоми", "напомни")),
            ToolCatalogEntry("tts", "Speak text aloud with Android device voices or server AI voices, including voice cloning and audio sharing.", ToolCategory.MEDIA, setOf("tts", "text to speech", "voice", "speak", "say", "read aloud", "озвучь", "скажи", "произнеси", "голос", "прочитай вслух")),
            ToolCatalogEntry("audio_record", "Record microphone audio, manage saved recordings, and transcribe them with server speech-to-text.", ToolCategory.MEDIA, setOf("record audio", "voice note", "recording", "microphone", "transcribe audio", "диктофон", "запись", "микрофон", "расшифруй аудио")),
            ToolCatalogEntry("media", "Analyze images or video, edit an input image, or generate new images through the Spectrion media pipeline.", ToolCategory.MEDIA, setOf("media", "image", "photo", "video", "vision", "analyze image", "edit image", "generate image", "картинка", "изображение", "фото", "видео"), isCore = true),
            ToolCatalogEntry("barcode", "Generate and scan QR codes and common barcodes from Android image files.", ToolCategory.MEDIA, setOf("barcode", "qr", "qr code", "scan code", "barcode scan", "штрихкод", "qr-код", "сканируй код")),
            ToolCatalogEntry("camera", "Capture a photo with the Android camera or pick one from the photo library.", ToolCategory.MEDIA, setOf("camera", "take photo", "photo library", "gallery", "capture image", "камера", "сфотографируй", "галерея")),
            ToolCatalogEntry("camera_stream", "Start or stop a camera stream session and capture individual frames for analysis.", ToolCategory.MEDIA, setOf("camera stream", "analyze frame", "live camera", "stream camera", "камера поток", "кадр", "анализ кадра")),
            ToolCatalogEntry("music", "Play, pause and inspect local audio playback, including direct URLs and app-local tracks.", ToolCategory.MEDIA, setOf("music", "audio", "play track", "pause music", "song", "музыка", "трек", "пауза")),
            ToolCatalogEntry("focus_mode", "Manage focus mode, mute notifications, pause channels, and store auto-reply text.", ToolCategory.SYSTEM, setOf("focus mode", "do not disturb", "dnd", "focus", "mute notifications", "режим фокуса", "не беспокоить")),
            ToolCatalogEntry("schedule_task", "Schedule delayed or recurring Android task/reminder notifications.", ToolCategory.SCHEDULING, setOf("schedule", "scheduled task", "timer", "alarm", "remind later", "cron", "будильник", "таймер", "запланируй"), isCore = true),
            ToolCatalogEntry("manage_workflows", "Create, inspect, run, duplicate and export automated workflows with action, script, loop, parallel, LLM, HTTP, and notification nodes.", ToolCategory.AI, setOf("workflow", "pipeline", "automation", "automate", "scenario", "воркфлоу", "пайплайн", "автоматизац", "цепочк", "сценарий")),
            ToolCatalogEntry("phone_call", "Open the Android dialer to place a phone call.", ToolCategory.COMMUNICATION, setOf("call", "phone", "dial", "позвони", "звонок", "телефон")),
            ToolCatalogEntry("read_channel_messages", "Read chats, messages, and media from connected Telegram user channels.", ToolCategory.COMMUNICATION, setOf("telegram", "channel", "messages", "chat history", "read chat", "телеграм", "канал", "сообщения", "прочитай чат"), isCore = true),
            ToolCatalogEntry("email", "Compose an email or open the default mail app.", ToolCategory.COMMUNICATION, setOf("email", "mail", "compose email", "почта", "письмо", "отправь письмо")),
            ToolCatalogEntry("send_message", "Send messages through SMS, Telegram, or WhatsApp.", ToolCategory.COMMUNICATION, setOf("message", "sms", "telegram", "whatsapp", "send message", "сообщение", "смс", "телеграм", "ватсап")),
            ToolCatalogEntry("app_launcher", "Open device apps, settings, maps or URLs via Android intents.", ToolCategory.SYSTEM, setOf("open app", "launch", "settings", "browser", "maps", "mail", "запусти", "открой приложение", "настройки")),
            ToolCatalogEntry("share", "Share text, URLs, files and images via the Android share sheet.", ToolCategory.SYSTEM, setOf("share", "send", "export", "поделиться", "отправь", "экспорт")),
            ToolCatalogEntry("haptics", "Trigger haptic feedback on the Android device.", ToolCategory.SYSTEM, setOf("haptic", "vibrate", "buzz", "feedback", "вибрация", "вибро", "тактиль")),
            ToolCatalogEntry("shortcuts", "List and run Android app shortcuts.", ToolCategory.SYSTEM, setOf("shortcut", "shortcuts", "quick action", "ярлык", "быстрое действие")),
            ToolCatalogEntry("file_manager", "Read, write, list, search and diff files inside the Android workspace sandbox.", ToolCategory.FILES, isCore = true),
            ToolCatalogEntry("pdf_tool", "Create, inspect, extract text from, and merge PDF files.", ToolCategory.FILES, setOf("pdf", "document", "merge pdf", "extract pdf", "пдф", "документ", "объедини pdf")),
            ToolCatalogEntry("zip_tool", "Compress, inspect and extract zip archives inside the Android workspace sandbox.", ToolCategory.FILES, isCore = true),
            ToolCatalogEntry("session_status", "Inspect current provider, memory, active tools and runtime state.", ToolCategory.SYSTEM, setOf("session status", "agent status", "running agents", "статус сессии", "статус агент", "запущенные агент"), isCore = true),
            ToolCatalogEntry("sessions_spawn", "Create a background Android sub-session from the current runtime.", ToolCategory.AI, setOf("subagent", "sub-agent", "spawn session", "delegate", "background session", "parallel task", "делегируй", "субагент", "подагент", "параллельн"), isCore = true),
            ToolCatalogEntry("sessions_list", "List Android background sessions and agent personas.", ToolCategory.AI, setOf("list sessions", "subagent list", "active sessions", "agent personas", "session", "agent list", "сесси", "агент"), isCore = true),
            ToolCatalogEntry("sessions_history", "Inspect the message history of an Android background session.", ToolCategory.AI, setOf("session history", "subagent history", "session transcript"), isCore = true),
            ToolCatalogEntry("sessions_send", "Send a follow-up message into an Android background session.", ToolCategory.AI, setOf("send to session", "message subagent", "follow up session"), isCore = true),
            ToolCatalogEntry("spectrion_help", "Get help about Spectrion app features, tools and Android parity status.", ToolCategory.SYSTEM, isCore = true)
                )
            )
        }

        // Overrides replace category/core flag when set and always add their keywords.
        private fun applyBuiltInMetadataOverrides(entries: List<ToolCatalogEntry>): List<ToolCatalogEntry> {
            // The override map is rebuilt on each call to builtInEntries.
            val overrides = builtInMetadataOverrides()
            // Entries without an override pass through unchanged, and the list order is kept.
            return entries.map { entry ->
                val override = overrides[entry.name] ?: return@map entry
                // Keywords are added to, never removed. Example: tts gains "voice cloning" and
                // "прочитай", and its override changes isCore from false to true.
                entry.copy(
                    category = override.category ?: entry.category,
                    keywords = entry.keywords + override.keywords,
                    isCore = override.isCore ?: entry.isCore
                )
            }
        }

        /**
         * A null category or isCore means the value from the built-in list is kept.
         */
        private data class BuiltInMetadataOverride(
            val category: ToolCategory? = null,
            val keywords: Set<String> = emptySet(),
            val isCore: Boolean? = null
        )

        /**
         * Keys match entries by exact tool name. A key with no matching entry changes nothing.
         */
        private fun builtInMetadataOverrides(): Map<String, BuiltInMetadataOverride> = mapOf(
            "deep_research" to BuiltInMetadataOverride(category = ToolCategory.AI, keywords = setOf("deep dive", "thorough", "study", "изучи", "исследовани", "глубок", "анализ", "подробн")),
            "date_time" to BuiltInMetadataOverride(category = ToolCategory.SYSTEM, keywords = setOf("what time", "what date", "timezone", "который час", "какое число", "часовой пояс"), isCore = false),
            "calculator" to BuiltInMetadataOverride(category = ToolCategory.SYSTEM, keywords = setOf("calculate", "math", "convert", "unit", "вычисли", "посчитай", "калькулят", "перевед", "единиц"), isCore = false),
            "todo" to BuiltInMetadataOverride(category = ToolCategory.AI),
            "task" to BuiltInMetadataOverride(category = ToolCategory.AI, keywords = setOf("project", "plan", "проект", "план"), isCore = false),
            "extensions" to BuiltInMetadataOverride(keywords = setOf("расширен", "подключ сервер"), isCore = false),
            "render_ui" to BuiltInMetadataOverride(keywords = setOf("chart", "diagram", "graph", "график", "диаграмм"), isCore = false),
            "mesh_transfer" to BuiltInMetadataOverride(category = ToolCategory.SYSTEM, keywords = setOf("save on mac", "send to iphone", "send to ipad", "отправь на мак", "сохрани на мак", "скинь на мак", "передай на мак"), isCore = false),
            "remote_cli" to BuiltInMetadataOverride(keywords = setOf("remote", "cli", "server", "docker", "linux", "vps", "развернуть", "сервер", "удалённ", "линукс", "докер"), isCore = false),
            "text_transform" to BuiltInMetadataOverride(keywords = setOf("encode", "decode", "hash", "base64", "url encode", "кодиров", "декодиров", "хеш", "сократ ссылк"), isCore = false),
            "password_gen" to BuiltInMetadataOverride(keywords = setOf("password", "generate password", "парол", "генерир парол"), isCore = false),
            "web_automate" to BuiltInMetadataOverride(keywords = setOf("automate", "browser", "navigate", "web page", "login", "sign up", "checkout", "submit", "автоматизир", "нажми", "залогинь", "регистрац", "оформи", "отправь форму"), isCore = false),
            "geofence_trigger" to BuiltInMetadataOverride(category = ToolCategory.SYSTEM, keywords = setOf("location trigger", "when i arrive", "when i leave", "area", "zone", "когда приду", "когда уйду", "зона", "местоположен")),
            "tts" to BuiltInMetadataOverride(keywords = setOf("voice cloning", "прочитай"), isCore = true),
            "barcode" to BuiltInMetadataOverride(category = ToolCategory.SYSTEM, keywords = setOf("scan qr", "qr code", "штрихкод", "сканир код")),
            "manage_workflows" to BuiltInMetadataOverride(isCore = true),
            "read_channel_messages" to BuiltInMetadataOverride(keywords = setOf("read messages", "inbox", "прочитай", "входящие"), isCore = false),
            "zip_tool" to BuiltInMetadataOverride(keywords = setOf("zip", "archive", "compress", "extract", "архив", "сжа", "распаков"), isCore = false),
            "sessions_list" to BuiltInMetadataOverride(keywords = setOf("agent list"), isCore = false),
            "sessions_history" to BuiltInMetadataOverride(isCore = false),
            "sessions_send" to BuiltInMetadataOverride(isCore = false)
        )

        /**
         * These generic words are merged into every entry's keywords at registration. Because
         * autoActivate tries a plain substring test first, a message such as "open settings"
         * matches every inactive SYSTEM entry at once through "settings".
         */
        private fun categoryKeywords(category: ToolCategory): Set<String> {
            return when (category) {
                ToolCategory.CORE -> setOf("time", "date", "timezone", "convert", "calculate", "math")
                ToolCategory.SEARCH -> setOf("search", "find", "look up", "browse", "web")
                ToolCategory.COMMUNICATION -> setOf("email", "message", "call", "sms")
                ToolCategory.SCHEDULING -> setOf("todo", "plan", "steps", "checklist", "schedule", "remind")
                ToolCategory.MEDIA -> setOf("photo", "image", "video", "audio", "camera")
                ToolCategory.FILES -> setOf("file", "folder", "document", "pdf")
                ToolCategory.SYSTEM -> setOf("system", "settings", "device", "tool", "tools", "status", "config")
                ToolCategory.AI -> setOf("memory", "remember", "recall", "knowledge", "agent", "workflow", "skill")
                ToolCategory.STORE -> setOf("store", "install", "marketplace")
                // Entries in CUSTOM can match only through their own keywords and their name.
                ToolCategory.CUSTOM -> emptySet()
            }
        }
    }
}

/**
 * Lowercases the text, replaces each run of characters that are not letters or digits with one
 * space, and trims. Cyrillic letters count as letters, so Russian keywords keep their words.
 * Example: "Web_Search: QR-code!" becomes "web search qr code".
 */
internal fun normalizeCatalogText(value: String): String = value
    .lowercase()
    .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
    .trim()
    .replace(Regex("\\s+"), " ")

/**
 * Either side being blank gives false. The substring test is not tied to word boundaries: the
 * needle "cli" is found in the haystack "click here".
 */
internal fun catalogTextMatches(haystack: String, needle: String): Boolean {
    if (haystack.isBlank() || needle.isBlank()) return false
    if (haystack.contains(needle)) return true

    // Tokens are compared only after the substring test fails. Example: the needle "change
    // persona" is not a substring of "change the person", but "change" equals a haystack word and
    // "persona" starts with the six-letter word "person", so it matches.
    val haystackTokens = haystack.split(' ').filter { it.isNotBlank() }
    val needleTokens = needle.split(' ').filter { it.isNotBlank() }
    if (needleTokens.isEmpty()) return false

    // Every needle token must equal or prefix-match (either way) some haystack token. A haystack
    // word counts as a prefix only from 4 characters on, so short words such as "a", "I" or "me"
    // do not match every needle token that starts with them.
    return needleTokens.all { token ->
        haystackTokens.any { candidate ->
            candidate == token || candidate.startsWith(token) || (candidate.length >= 4 && token.startsWith(candidate))
        }
    }
}

/**
 * The enum constant's name in lowercase, for example SEARCH becomes "search". categories,
 * toolsInCategory and search all compare against this form.
 */
internal val ToolCategory.wireName: String
    get() = name.lowercase()

/**
 * A JSON string and a JSON number both come back as text, and JSON null gives null. An object or
 * array also gives null because toPrimitiveContent swallows the failure.
 */
fun JsonObject.string(key: String): String? = this[key]?.toPrimitiveContent()
/**
 * Also parses numbers sent as strings. Text that is not a number gives null.
 */
fun JsonObject.double(key: String): Double? = this[key]?.toPrimitiveContent()?.toDoubleOrNull()
/**
 * "5" and 5 both give 5, while "5.0" gives null because toIntOrNull rejects decimals.
 */
fun JsonObject.int(key: String): Int? = this[key]?.toPrimitiveContent()?.toIntOrNull()
/**
 * Strict parsing: only exactly "true" or "false" give a value, so "True", "yes" and 1 give null.
 */
fun JsonObject.bool(key: String): Boolean? = this[key]?.toPrimitiveContent()?.toBooleanStrictOrNull()
/**
 * A missing key gives an empty list. An array keeps the content of its primitive elements, not
 * split or trimmed. A single primitive is split on commas and trimmed, with empty parts dropped,
 * so "a, b,,c" gives a, b and c. An object gives an empty list.
 */
fun JsonObject.stringList(key: String): List<String> = when (val el = this[key]) {
    null -> emptyList()
    is JsonArray -> el.mapNotNull { it.toPrimitiveContent() }
    else -> el.toPrimitiveContent()
        ?.split(',')
        ?.map { it.trim() }
        ?.filter { it.isNotEmpty() }
        .orEmpty()
}

/**
 * The extension JsonObject.string compiles to a static method with the same parameters as this
 * function, so a distinct JVM name is needed to avoid a clash.
 */
@JvmName("stringArgument")
internal fun string(arguments: JsonObject, key: String): String? = arguments.string(key)
@JvmName("intArgument")
internal fun int(arguments: JsonObject, key: String): Int? = arguments.int(key)

/**
 * Reading jsonPrimitive throws for an object or array. runCatching turns that into null.
 */
private fun JsonElement.toPrimitiveContent(): String? =
    runCatching { jsonPrimitive.contentOrNull }.getOrNull()
