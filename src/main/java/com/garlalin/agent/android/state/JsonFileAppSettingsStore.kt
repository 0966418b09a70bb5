/*
 * Keeps the app's settings snapshot in one JSON file and publishes it as a StateFlow. At
 * construction, loadSnapshot reads and decodes the file field by field, falling back to defaults
 * wherever data is missing. Every change goes through update, which applies the caller's
 * transform, normalizes, rewrites the whole file and only then publishes the new value. normalize
 * merges in default providers, settles which provider is active and cleans the chat folder list,
 * so every value the flow ever holds has passed through it. The JSON is built and read by hand, so
 * a new snapshot field must be added to both encodeSnapshot and decodeSnapshot or it will not
 * survive a restart.
 */
package com.garlalin.agent.android.state

import com.garlalin.agent.android.core.config.AgentConfig
import com.garlalin.agent.android.core.config.ApiFormat
import com.garlalin.agent.android.core.config.LlmProviderType
import com.garlalin.agent.android.core.config.PersonalityLevel
import com.garlalin.agent.android.core.config.ProviderConfig
import com.garlalin.agent.android.core.config.defaultProviderConfigs
import java.io.File
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * Holds the whole settings state in memory behind one MutableStateFlow; the file is read only
 * once, during construction, and is written only from update.
 */
class JsonFileAppSettingsStore(
    private val file: File,
) : AppSettingsStore {
    /**
     * prettyPrint makes the saved file indented and multi-line; decoding goes through
     * parseToJsonElement plus explicit key lookups, so keys that decodeSnapshot never asks for are
     * simply left unread.
     */
    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
    }

    /**
     * Must stay declared after json, because property initializers run top to bottom and
     * loadSnapshot uses json; the file is read on whatever thread constructs the store.
     */
    private val mutableSettings = MutableStateFlow(loadSnapshot())

    override val settings: StateFlow<AppSettingsSnapshot> = mutableSettings.asStateFlow()

    /**
     * Reads the current value without taking the lock, so it may return the value from just before
     * an update that is still running.
     */
    override fun snapshot(): AppSettingsSnapshot = mutableSettings.value

    override fun update(transform: (AppSettingsSnapshot) -> AppSettingsSnapshot) {
        // Serializes transform, persist and publish, so two concurrent updates cannot both start
        // from the same old value and lose one of their changes.
        synchronized(this) {
            val next = normalize(transform(mutableSettings.value))
            // The file is written before the flow changes, so if writeText throws, the exception
            // reaches the caller and collectors keep seeing the previous snapshot.
            persist(next)
            mutableSettings.value = next
        }
    }

    /**
     * If providerId matches no provider, every isActive flag becomes false and normalize then
     * falls back to the first provider; e.g. providers [a, b] with id "z" end up active on "a".
     */
    override fun setActiveProvider(providerId: String) {
        update { current ->
            current.copy(
                activeProviderId = providerId,
                providers = current.providers.map { provider ->
                    provider.copy(isActive = provider.id == providerId)
                },
            )
        }
    }

    /**
     * Map plus pair replaces any key already stored for providerId; the id is not checked against
     * the provider list.
     */
    override fun saveProviderKey(providerId: String, apiKey: String) {
        update { current ->
            current.copy(
                providerKeys = current.providerKeys + (providerId to apiKey),
            )
        }
    }

    /**
     * Served from the in-memory snapshot, not re-read from the file.
     */
    override fun loadProviderKey(providerId: String): String? =
        mutableSettings.value.providerKeys[providerId]

    /**
     * A missing file yields normalized defaults, which are not written to disk until the first
     * update.
     */
    private fun loadSnapshot(): AppSettingsSnapshot =
        if (!file.exists()) {
            normalize(AppSettingsSnapshot())
        } else {
            // Any failure in reading, parsing, a root that is not an object, or a throwing decode
            // step discards the whole file content and falls back to defaults.
            runCatching {
                normalize(decodeSnapshot(json.parseToJsonElement(file.readText()).jsonObject))
            }.getOrElse { normalize(AppSettingsSnapshot()) }
        }

    private fun persist(snapshot: AppSettingsSnapshot) {
        // Creates missing parent directories; writeText then replaces the file's entire contents.
        file.parentFile?.mkdirs()
        file.writeText(json.encodeToString(JsonObject.serializer(), encodeSnapshot(snapshot)))
    }

    /**
     * Nullable fields are written as explicit JSON null rather than left out, so every key is
     * present in the saved file.
     */
    private fun encodeSnapshot(snapshot: AppSettingsSnapshot): JsonObject = buildJsonObject {
        put("hasCompletedOnboarding", JsonPrimitive(snapshot.hasCompletedOnboarding))
        put("hasAcceptedAiConsent", JsonPrimitive(snapshot.hasAcceptedAiConsent))
        put("activeProviderId", snapshot.activeProviderId?.let(::JsonPrimitive) ?: JsonNull)
        put("authToken", snapshot.authToken?.let(::JsonPrimitive) ?: JsonNull)
        put("accountProfile", snapshot.accountProfile?.let { profile ->
            buildJsonObject {
                put("userId", profile.userId?.let(::JsonPrimitive) ?: JsonNull)
                put("email", profile.email?.let(::JsonPrimitive) ?: JsonNull)
                put("displayName", profile.displayName?.let(::JsonPrimitive) ?: JsonNull)
                put("authProvider", profile.authProvider?.let(::JsonPrimitive) ?: JsonNull)
            }
        } ?: JsonNull)
        put("subscription", buildJsonObject {
            // Status is stored by wireName and read back through SubscriptionStatus.fromWireName,
            // so wire names must stay stable across releases.
            put("status", JsonPrimitive(snapshot.subscription.status.wireName))
            put("plan", snapshot.subscription.plan?.let(::JsonPrimitive) ?: JsonNull)
            put("tier", snapshot.subscription.tier?.let(::JsonPrimitive) ?: JsonNull)
            put("trialEndsAt", snapshot.subscription.trialEndsAt?.let(::JsonPrimitive) ?: JsonNull)
            put("currentPeriodEnd", snapshot.subscription.currentPeriodEnd?.let(::JsonPrimitive) ?: JsonNull)
        })
        put("serverPlanTier", snapshot.serverPlanTier?.let(::JsonPrimitive) ?: JsonNull)
        put("usage", snapshot.usage?.let { usage ->
            buildJsonObject {
                put("plan", usage.plan?.let(::JsonPrimitive) ?: JsonNull)
                put("daily", usage.daily?.let(::encodeUsagePeriod) ?: JsonNull)
                put("weekly", usage.weekly?.let(::encodeUsagePeriod) ?: JsonNull)
                put("monthly", usage.monthly?.let(::encodeUsagePeriod) ?: JsonNull)
            }
        } ?: JsonNull)
        put("selectedRegion", JsonPrimitive(snapshot.selectedRegion))
        put("customServerUrl", snapshot.customServerUrl?.let(::JsonPrimitive) ?: JsonNull)
        // By the time this runs, normalize has already trimmed, de-duplicated and sorted the
        // folders, so they are saved in display order.
        put("chatFolders", buildJsonArray {
            snapshot.chatFolders.forEach { add(JsonPrimitive(it)) }
        })
        put("providers", buildJsonArray {
            snapshot.providers.forEach { add(encodeProvider(it)) }
        })
        // Each key becomes an object member named by its provider id; capabilityKeys below uses
        // the same shape.
        put("providerKeys", buildJsonObject {
            snapshot.providerKeys.forEach { (key, value) -> put(key, JsonPrimitive(value)) }
        })
        put("capabilityProviders", buildJsonArray {
            snapshot.capabilityProviders.forEach { capability ->
                add(
                    buildJsonObject {
                        put("capability", JsonPrimitive(capability.capability))
                        put("isEnabled", JsonPrimitive(capability.isEnabled))
                        put("baseUrl", JsonPrimitive(capability.baseUrl))
                        put("model", JsonPrimitive(capability.model))
                    },
                )
            }
        })
        put("capabilityKeys", buildJsonObject {
            snapshot.capabilityKeys.forEach { (key, value) -> put(key, JsonPrimitive(value)) }
        })
        put("telegramRelaySettings", buildJsonObject {
            put("autoReplyEnabled", JsonPrimitive(snapshot.telegramRelaySettings.autoReplyEnabled))
            put("customInstructions", JsonPrimitive(snapshot.telegramRelaySettings.customInstructions))
        })
        put("wakeWordConfig", buildJsonObject {
            put("isEnabled", JsonPrimitive(snapshot.wakeWordConfig.isEnabled))
            put("wakePhrase", JsonPrimitive(snapshot.wakeWordConfig.wakePhrase))
            put("sensitivity", JsonPrimitive(snapshot.wakeWordConfig.sensitivity))
            put("cooldownSeconds", JsonPrimitive(snapshot.wakeWordConfig.cooldownSeconds))
            put("energyThreshold", JsonPrimitive(snapshot.wakeWordConfig.energyThreshold))
        })
        put("agentConfig", buildJsonObject {
            put("systemPrompt", JsonPrimitive(snapshot.agentConfig.systemPrompt))
            put("personaName", JsonPrimitive(snapshot.agentConfig.personaName))
            put("maxToolIterations", JsonPrimitive(snapshot.agentConfig.maxToolIterations))
            put("temperature", JsonPrimitive(snapshot.agentConfig.temperature))
            put("maxResponseTokens", JsonPrimitive(snapshot.agentConfig.maxResponseTokens))
            put("enableMemory", JsonPrimitive(snapshot.agentConfig.enableMemory))
            put("enableSkills", JsonPrimitive(snapshot.agentConfig.enableSkills))
            put("personaGender", JsonPrimitive(snapshot.agentConfig.personaGender))
            put("personaAge", JsonPrimitive(snapshot.agentConfig.personaAge))
            put("personaStyle", JsonPrimitive(snapshot.agentConfig.personaStyle))
            put("personaRole", JsonPrimitive(snapshot.agentConfig.personaRole))
            // Stored by enum constant name and read back with valueOf, so renaming a constant
            // makes older files fall back to the default level.
            put("personalityLevel", JsonPrimitive(snapshot.agentConfig.personalityLevel.name))
            put("userName", JsonPrimitive(snapshot.agentConfig.userName))
            put("userFormality", JsonPrimitive(snapshot.agentConfig.userFormality))
            put("showIntermediateSteps", JsonPrimitive(snapshot.agentConfig.showIntermediateSteps))
            put("enableEvolution", JsonPrimitive(snapshot.agentConfig.enableEvolution))
            put("personaTraits", JsonPrimitive(snapshot.agentConfig.personaTraits))
            put("thinkingLevel", JsonPrimitive(snapshot.agentConfig.thinkingLevel))
            put("enableHeartbeat", JsonPrimitive(snapshot.agentConfig.enableHeartbeat))
            put("autoRouteMessages", JsonPrimitive(snapshot.agentConfig.autoRouteMessages))
            put("enableWatchdog", JsonPrimitive(snapshot.agentConfig.enableWatchdog))
        })
    }

    /**
     * Each field is read on its own and falls back to a default when absent or of the wrong
     * primitive type. Sections read with jsonObject or jsonArray (providers, providerKeys,
     * capabilityProviders entries, capabilityKeys, chatFolders, agentConfig) throw on any other
     * element type, including JSON null, and that throw discards the whole file in loadSnapshot.
     * Sections read with jsonObjectOrNull only drop themselves.
     */
    private fun decodeSnapshot(root: JsonObject): AppSettingsSnapshot {
        // Non-object entries and entries rejected by decodeProvider are skipped; if none remain,
        // or the key is absent, the default provider list is used instead.
        val providers = root["providers"]?.jsonArray
            ?.mapNotNull { providerElement -> (providerElement as? JsonObject)?.let { decodeProvider(it) } }
            ?.takeIf { it.isNotEmpty() }
            ?: defaultProviderConfigs()

        return AppSettingsSnapshot(
            hasCompletedOnboarding = root["hasCompletedOnboarding"].booleanOrNull() ?: false,
            hasAcceptedAiConsent = root["hasAcceptedAiConsent"].booleanOrNull() ?: false,
            providers = providers,
            activeProviderId = root["activeProviderId"].stringOrNull(),
            authToken = root["authToken"].stringOrNull(),
            accountProfile = root["accountProfile"]?.jsonObjectOrNull()?.let { profile ->
                AccountProfile(
                    userId = profile["userId"].stringOrNull(),
                    email = profile["email"].stringOrNull(),
                    displayName = profile["displayName"].stringOrNull(),
                    authProvider = profile["authProvider"].stringOrNull(),
                )
            },
            subscription = root["subscription"]?.jsonObjectOrNull()?.let { subscription ->
                SubscriptionSnapshot(
                    status = SubscriptionStatus.fromWireName(subscription["status"].stringOrNull()),
                    plan = subscription["plan"].stringOrNull(),
                    tier = subscription["tier"].stringOrNull(),
                    trialEndsAt = subscription["trialEndsAt"].stringOrNull(),
                    currentPeriodEnd = subscription["currentPeriodEnd"].stringOrNull(),
                )
            } ?: SubscriptionSnapshot(),
            serverPlanTier = root["serverPlanTier"].stringOrNull(),
            usage = root["usage"]?.jsonObjectOrNull()?.let { usage ->
                SubscriptionUsageSnapshot(
                    plan = usage["plan"].stringOrNull(),
                    daily = usage["daily"]?.jsonObjectOrNull()?.let(::decodeUsagePeriod),
                    weekly = usage["weekly"]?.jsonObjectOrNull()?.let(::decodeUsagePeriod),
                    monthly = usage["monthly"]?.jsonObjectOrNull()?.let(::decodeUsagePeriod),
                )
            },
            providerKeys = root["providerKeys"]?.jsonObject
                ?.mapNotNull { (key, value) -> value.stringOrNull()?.let { key to it } }
                ?.toMap()
                .orEmpty(),
            capabilityProviders = root["capabilityProviders"]?.jsonArray
                ?.mapNotNull { capability ->
                    val json = capability.jsonObject
                    // An entry without a capability string is dropped, while missing flags and
                    // strings inside a kept entry default to false and empty.
                    val capabilityKey = json["capability"].stringOrNull() ?: return@mapNotNull null
                    CapabilityProviderSettings(
                        capability = capabilityKey,
                        isEnabled = json["isEnabled"].booleanOrNull() ?: false,
                        baseUrl = json["baseUrl"].stringOrNull().orEmpty(),
                        model = json["model"].stringOrNull().orEmpty(),
                    )
                }
                .orEmpty(),
            capabilityKeys = root["capabilityKeys"]?.jsonObject
                ?.mapNotNull { (key, value) -> value.stringOrNull()?.let { key to it } }
                ?.toMap()
                .orEmpty(),
            telegramRelaySettings = root["telegramRelaySettings"]?.jsonObjectOrNull()?.let { telegram ->
                TelegramRelaySettings(
                    autoReplyEnabled = telegram["autoReplyEnabled"].booleanOrNull() ?: false,
                    customInstructions = telegram["customInstructions"].stringOrNull().orEmpty(),
                )
            } ?: TelegramRelaySettings(),
            wakeWordConfig = root["wakeWordConfig"]?.jsonObjectOrNull()?.let { wake ->
                WakeWordConfig(
                    isEnabled = wake["isEnabled"].booleanOrNull() ?: WakeWordConfig().isEnabled,
                    wakePhrase = wake["wakePhrase"].stringOrNull() ?: WakeWordConfig().wakePhrase,
                    sensitivity = wake["sensitivity"].doubleOrNull() ?: WakeWordConfig().sensitivity,
                    cooldownSeconds = wake["cooldownSeconds"].doubleOrNull() ?: WakeWordConfig().cooldownSeconds,
                    energyThreshold = wake["energyThreshold"].doubleOrNull() ?: WakeWordConfig().energyThreshold,
                ).normalized()
            } ?: WakeWordConfig(),
            selectedRegion = root["selectedRegion"].stringOrNull() ?: defaultRegion(),
            customServerUrl = root["customServerUrl"].stringOrNull(),
            chatFolders = root["chatFolders"]?.jsonArray
                ?.mapNotNull { it.stringOrNull() }
                .orEmpty(),
            agentConfig = root["agentConfig"]?.jsonObject?.let { agent ->
                AgentConfig(
                    systemPrompt = agent["systemPrompt"].stringOrNull() ?: "",
                    personaName = agent["personaName"].stringOrNull() ?: AgentConfig().personaName,
                    maxToolIterations = agent["maxToolIterations"].intOrNull() ?: AgentConfig().maxToolIterations,
                    temperature = agent["temperature"].doubleOrNull() ?: AgentConfig().temperature,
                    maxResponseTokens = agent["maxResponseTokens"].intOrNull() ?: AgentConfig().maxResponseTokens,
                    enableMemory = agent["enableMemory"].booleanOrNull() ?: AgentConfig().enableMemory,
                    enableSkills = agent["enableSkills"].booleanOrNull() ?: AgentConfig().enableSkills,
                    personaGender = agent["personaGender"].stringOrNull() ?: AgentConfig().personaGender,
                    personaAge = agent["personaAge"].stringOrNull() ?: AgentConfig().personaAge,
                    personaStyle = agent["personaStyle"].stringOrNull() ?: AgentConfig().personaStyle,
                    personaRole = agent["personaRole"].stringOrNull() ?: AgentConfig().personaRole,
                    personalityLevel = agent["personalityLevel"].stringOrNull()?.let {
                        // An unknown name makes valueOf throw; that is caught here, so the level
                        // falls back to the AgentConfig default.
                        runCatching { PersonalityLevel.valueOf(it) }.getOrNull()
                    } ?: AgentConfig().personalityLevel,
                    userName = agent["userName"].stringOrNull() ?: AgentConfig().userName,
                    userFormality = agent["userFormality"].stringOrNull() ?: AgentConfig().userFormality,
                    showIntermediateSteps = agent["showIntermediateSteps"].booleanOrNull()
                        ?: AgentConfig().showIntermediateSteps,
                    enableEvolution = agent["enableEvolution"].booleanOrNull() ?: AgentConfig().enableEvolution,
                    personaTraits = agent["personaTraits"].stringOrNull() ?: AgentConfig().personaTraits,
                    thinkingLevel = agent["thinkingLevel"].stringOrNull() ?: AgentConfig().thinkingLevel,
                    enableHeartbeat = agent["enableHeartbeat"].booleanOrNull() ?: AgentConfig().enableHeartbeat,
                    autoRouteMessages = agent["autoRouteMessages"].booleanOrNull() ?: AgentConfig().autoRouteMessages,
                    enableWatchdog = agent["enableWatchdog"].booleanOrNull() ?: AgentConfig().enableWatchdog,
                )
            } ?: AgentConfig(),
        )
    }

    /**
     * Type and apiFormat are stored by wireName and decoded through the matching fromWireName
     * calls in decodeProvider.
     */
    private fun encodeProvider(provider: ProviderConfig): JsonObject = buildJsonObject {
        put("id", JsonPrimitive(provider.id))
        put("type", JsonPrimitive(provider.type.wireName))
        put("displayName", JsonPrimitive(provider.displayName))
        put("baseUrl", provider.baseUrl?.let(::JsonPrimitive) ?: JsonNull)
        put("model", JsonPrimitive(provider.model))
        put("isActive", JsonPrimitive(provider.isActive))
        put("maxContextTokens", JsonPrimitive(provider.maxContextTokens))
        put("supportsToolCalls", JsonPrimitive(provider.supportsToolCalls))
        put("supportsStreaming", JsonPrimitive(provider.supportsStreaming))
        put("supportsVision", JsonPrimitive(provider.supportsVision))
        put("apiFormat", JsonPrimitive(provider.apiFormat.wireName))
    }

    /**
     * Returns null, so the caller skips the entry, when type is missing or not resolved by
     * fromWireName, or when id, displayName or model is missing. Other fields fall back to fixed
     * defaults: 128_000 context tokens, tool calls and streaming on, vision off, and the
     * OPEN_AI_CHAT format.
     */
    private fun decodeProvider(root: JsonObject): ProviderConfig? {
        val type = root["type"].stringOrNull()
            ?.let { LlmProviderType.fromWireName(it) }
            ?: return null

        return ProviderConfig(
            id = root["id"].stringOrNull() ?: return null,
            type = type,
            displayName = root["displayName"].stringOrNull() ?: return null,
            baseUrl = root["baseUrl"].stringOrNull(),
            model = root["model"].stringOrNull() ?: return null,
            isActive = root["isActive"].booleanOrNull() ?: false,
            maxContextTokens = root["maxContextTokens"].intOrNull() ?: 128_000,
            supportsToolCalls = root["supportsToolCalls"].booleanOrNull() ?: true,
            supportsStreaming = root["supportsStreaming"].booleanOrNull() ?: true,
            supportsVision = root["supportsVision"].booleanOrNull() ?: false,
            apiFormat = root["apiFormat"].stringOrNull()
                ?.let { ApiFormat.fromWireName(it) }
                ?: ApiFormat.OPEN_AI_CHAT,
        )
    }

    /**
     * Applied both on load and on every update. Chat folders are trimmed, blanks are dropped, and
     * duplicates that differ only in case keep their first spelling; the rest are sorted
     * case-insensitively. Example: [" Work", "work ", "", "Alpha"] trims to ["Work", "work", "",
     * "Alpha"], filters to ["Work", "work", "Alpha"], de-duplicates to ["Work", "Alpha"] and sorts
     * to ["Alpha", "Work"].
     */
    private fun normalize(snapshot: AppSettingsSnapshot): AppSettingsSnapshot {
        val mergedProviders = mergeProviderConfigs(snapshot.providers)
        // Keep the stored id if it still exists, else the first flagged provider, else the first one.
        val activeProviderId = snapshot.activeProviderId?.takeIf { id ->
            mergedProviders.any { it.id == id }
        } ?: mergedProviders.firstOrNull { it.isActive }?.id ?: mergedProviders.firstOrNull()?.id

        // Every isActive flag is rewritten from the chosen id, so only providers with that id stay
        // flagged, whatever flags were stored or passed in.
        return snapshot.copy(
            providers = mergedProviders.map { provider -> provider.copy(isActive = provider.id == activeProviderId) },
            activeProviderId = activeProviderId,
            wakeWordConfig = snapshot.wakeWordConfig.normalized(),
            chatFolders = snapshot.chatFolders
                .map(String::trim)
                .filter(String::isNotEmpty)
                .distinctBy(String::lowercase)
                .sortedWith(String.CASE_INSENSITIVE_ORDER),
        )
    }

    /**
     * Stored providers keep their order and their values, including over a default with the same
     * id; defaults whose id is missing are appended. Example: stored [b with a custom model] and
     * defaults [a, b, c] give [b custom, a, c].
     */
    private fun mergeProviderConfigs(existingProviders: List<ProviderConfig>): List<ProviderConfig> {
        // An empty list, such as after a transform that clears providers, is replaced by the
        // defaults, so the saved list never ends up empty because of that.
        if (existingProviders.isEmpty()) {
            return defaultProviderConfigs()
        }

        val existingById = existingProviders.associateBy { it.id }
        val merged = existingProviders.toMutableList()
        defaultProviderConfigs().forEach { provider ->
            if (existingById[provider.id] == null) {
                merged += provider
            }
        }
        return merged
    }
}

/**
 * Unlike jsonObject, this returns null for a null or non-object element instead of throwing, so a
 * malformed section only loses itself.
 */
private fun JsonElement?.jsonObjectOrNull(): JsonObject? = runCatching { this?.jsonObject }.getOrNull()

private fun encodeUsagePeriod(period: UsagePeriodSnapshot): JsonObject = buildJsonObject {
    put("used", JsonPrimitive(period.used))
    put("max", JsonPrimitive(period.max))
    put("resetsAt", period.resetsAt?.let(::JsonPrimitive) ?: JsonNull)
}

/**
 * Missing or non-integer counts become 0; resetsAt stays null when absent.
 */
private fun decodeUsagePeriod(root: JsonObject): UsagePeriodSnapshot = UsagePeriodSnapshot(
    used = root["used"].intOrNull() ?: 0,
    max = root["max"].intOrNull() ?: 0,
    resetsAt = root["resetsAt"].stringOrNull(),
)

/**
 * Chooses the region used when the file has no selectedRegion: "ru" for the listed language codes
 * of the default locale, "us" for any other. For example, a Ukrainian locale gives language "uk"
 * and so "ru", while German gives "de" and so "us".
 */
internal fun defaultRegion(): String {
    // Lowercasing with Locale.ROOT keeps the comparison independent of locale-specific case rules,
    // such as the Turkish dotless i.
    val language = Locale.getDefault().language.lowercase(Locale.ROOT)
    return if (language in setOf("ru", "be", "kk", "uz", "ky", "tg", "hy", "az", "ka", "uk")) "ru" else "us"
}
