package com.garlalin.agent.android.ui

import androidx.lifecycle.ViewModel
import com.garlalin.agent.android.core.config.AgentConfig
import com.garlalin.agent.android.core.config.ApiFormat
import com.garlalin.agent.android.core.config.providerDefaults
import com.garlalin.agent.android.core.model.Message
import com.garlalin.agent.android.core.model.MessageContentBlock
import com.garlalin.agent.android.core.model.MessageRole
import com.garlalin.agent.android.core.runtime.AgentRuntimeContract
import com.garlalin.agent.android.core.runtime.ConversationRepository
import com.garlalin.agent.android.runtime.AppEnvironment
import com.garlalin.agent.android.runtime.Directive
import com.garlalin.agent.android.runtime.DirectiveResult
import com.garlalin.agent.android.runtime.ThinkingLevel
import com.garlalin.agent.android.state.AppSettingsStore

/**
 * Coordinator for app-level UI state.
 */
class AppRootViewModel(
    private val settingsStore: AppSettingsStore,
    internal val repository: ConversationRepository,
    internal val runtime: AgentRuntimeContract,
) : ViewModel() {

    // ---- Directives ----

    // Posts any direct reply, applies the directive, then forwards the remaining text (if any) to the runtime.
    private suspend fun handleDirective(result: DirectiveResult, conversationId: String, originalBlocks: List<MessageContentBlock>, replyToId: String?) {
        result.directResponse?.let { responseText ->
            repository.appendMessage(
                conversationId = conversationId,
                message = Message(role = MessageRole.ASSISTANT, content = listOf(MessageContentBlock.Text(responseText))),
            )
        }
        // A terminal directive ends here: its side effects are not applied and no text reaches the
        // runtime, but widgets still refresh.
        if (result.isTerminal) {
            AppEnvironment.refreshWidgets()
            return
        }
        processDirectiveSideEffects(conversationId, result.directive)
        val cleaned = result.cleanedMessage.trim()
        if (cleaned.isNotBlank()) {
            // The trimmed text replaces every original text block and goes first; non-text blocks
            // such as attachments are kept in their original order after it.
            val cleanedBlocks = listOf(MessageContentBlock.Text(cleaned)) + originalBlocks.filter { it !is MessageContentBlock.Text }
            notifyWatchdog(conversationId, cleanedBlocks)
            runtime.sendMessage(conversationId = conversationId, contentBlocks = cleanedBlocks, replyToId = replyToId)
        }
        AppEnvironment.refreshWidgets()
    }

    private suspend fun processDirectiveSideEffects(conversationId: String, directive: Directive?) {
        when (directive) {
            is Directive.Think -> runCatching { AppEnvironment.thinkingLevelManager.setLevel(directive.level, conversationId) }
            is Directive.Model -> updateConversationModelOverride(conversationId, directive.model)
            is Directive.Agent -> updateConversationAgentOverride(conversationId, directive.agentId)
            is Directive.Elevated -> {
                // Elevated mode maps to the thinking level: on means XHIGH, off means OFF.
                val level = if (directive.enabled) ThinkingLevel.XHIGH else ThinkingLevel.OFF
                runCatching { AppEnvironment.thinkingLevelManager.setLevel(level, conversationId) }
            }
            is Directive.Verbose -> settingsStore.update {
                it.copy(agentConfig = it.agentConfig.copy(verbose = directive.enabled))
            }
            else -> Unit
        }
    }

    // ---- Auto-routing ----

    private suspend fun maybeApplyAutoRoute(conversationId: String, messageText: String?) {
        if (messageText.isNullOrBlank()) return
        // A missing or failing intent router disables auto-routing rather than failing the send.
        val intentRouter = runCatching { AppEnvironment.intentRouter }.getOrNull() ?: return
        val conv = repository.getConversation(conversationId)
        // A conversation with no agent id counts as "default", matching how the override helper
        // stores the default agent as null.
        val currentAgentId = conv?.agentId ?: "default"
        val resolved = intentRouter.resolve(messageText, currentAgentId) ?: return
        // Routing is skipped below 0.3 confidence or when it would pick the agent already in use,
        // so weak matches never change the conversation's agent.
        if (resolved.confidence < 0.3 || resolved.agentId == currentAgentId) return
        updateConversationAgentOverride(conversationId, resolved.agentId)
    }

    private suspend fun updateConversationAgentOverride(conversationId: String, agentId: String?) {
        // A blank agent id or the literal "default" is stored as null, so selecting the default
        // agent clears the override instead of saving the word "default".
        val resolvedAgentId = agentId?.trim()?.takeIf { it.isNotEmpty() && it != "default" }
        val conversation = repository.getConversation(conversationId) ?: return
        // Writing is skipped when nothing changes, which avoids a needless repository update.
        if (conversation.agentId == resolvedAgentId) return
        repository.updateConversation(conversationId, conversation.copy(agentId = resolvedAgentId))
    }

    private suspend fun updateConversationModelOverride(conversationId: String, model: String?) {
        val resolvedModel = model?.trim()?.takeIf { it.isNotEmpty() }
        val conversation = repository.getConversation(conversationId) ?: return
        if (conversation.modelOverride == resolvedModel) return
        repository.updateConversation(conversationId, conversation.copy(modelOverride = resolvedModel))
    }

    private fun notifyWatchdog(conversationId: String, blocks: List<MessageContentBlock>) {
        val text = blocks.filterIsInstance<MessageContentBlock.Text>().firstOrNull()?.text
        // The watchdog only hears about the first text block, and failures there never block
        // sending.
        if (text.isNullOrBlank()) return
        runCatching { AppEnvironment.chatWatchdog.userDidSendMessage(conversationId, text) }
    }

    // ---- Settings / config ----

    fun setActiveProvider(providerId: String) { settingsStore.setActiveProvider(providerId) }

    fun saveProviderKey(providerId: String, apiKey: String) {
        // A blank key removes the provider's entry rather than storing an empty string; otherwise
        // the trimmed key replaces any earlier one.
        settingsStore.update { s -> s.copy(providerKeys = if (apiKey.trim().isBlank()) s.providerKeys - providerId else s.providerKeys + (providerId to apiKey.trim())) }
    }

    fun saveProviderConfiguration(providerId: String, model: String, baseUrl: String, apiFormat: ApiFormat) {
        settingsStore.update { s ->
            val providers = s.providers.map { p ->
                if (p.id != providerId) return@map p
                // getValue throws if the provider type has no defaults entry. Blank base URL or
                // model fall back to that type's defaults.
                val d = providerDefaults.getValue(p.type)
                p.copy(baseUrl = baseUrl.trim().ifBlank { d.defaultBaseUrl }, model = model.trim().ifBlank { d.defaultModel }, apiFormat = apiFormat)
            }
            s.copy(providers = providers)
        }
    }

    /**
     * Blank input clears the token to null instead of saving whitespace.
     */
    fun saveAuthToken(token: String) { settingsStore.update { s -> s.copy(authToken = token.trim().takeIf { it.isNotBlank() }) } }

    fun saveCustomServerUrl(url: String) { settingsStore.update { s -> s.copy(customServerUrl = url.trim().takeIf { it.isNotBlank() }) } }

    fun setRegion(region: String) { settingsStore.update { s -> s.copy(region = region) } }

    fun saveSystemPrompt(systemPrompt: String) { settingsStore.update { s -> s.copy(agentConfig = s.agentConfig.copy(systemPrompt = systemPrompt)) } }

    fun setMemoryEnabled(enabled: Boolean) { settingsStore.update { s -> s.copy(agentConfig = s.agentConfig.copy(memoryEnabled = enabled)) } }

    fun updateAgentConfig(agentConfig: AgentConfig) { settingsStore.update { s -> s.copy(agentConfig = agentConfig) } }

}
