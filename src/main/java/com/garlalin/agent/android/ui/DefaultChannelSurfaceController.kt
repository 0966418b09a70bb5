/*
 * Drives the channel screen. Each public method takes the current ChannelSurfaceState and returns
 * the next one. Chats and messages come through ChannelReadService, while registering, removing
 * and Telegram sign-in go through ChannelSettingsService. Every server call first reads a fresh
 * settings snapshot to get a base URL and a non-blank auth token, so a sign-in change applies on
 * the next call. Channel configs live in ChannelRegistryStore: connect, disconnect and
 * enable/disable change the server first, touch the local store only after that step succeeds, and
 * then call refresh, which rebuilds the chat list for whichever source is active. Load problems
 * inside refresh come back as a successful Result carrying errorMessage, while failed user actions
 * come back as Result.failure or, when sign-in is missing in authContext, as a thrown exception.
 */
package com.garlalin.agent.android.ui

import com.garlalin.agent.android.runtime.AppEnvironment
import com.garlalin.agent.android.runtime.resolveBaseUrl
import com.garlalin.agent.android.state.AndroidChannelConfig
import com.garlalin.agent.android.state.AndroidChannelType
import com.garlalin.agent.android.state.AppSettingsSnapshot
import com.garlalin.agent.android.state.ChannelRegistryStore
import com.garlalin.agent.android.state.defaultChannelTemplates
import com.garlalin.agent.android.state.AndroidChannelTemplate
import com.garlalin.agent.android.tools.ChannelChat
import com.garlalin.agent.android.tools.ChannelMessage
import com.garlalin.agent.android.tools.ChannelReadService
import com.garlalin.agent.android.tools.ChannelSettingsService
import com.garlalin.agent.android.tools.OkHttpChannelReadService
import com.garlalin.agent.android.tools.OkHttpChannelSettingsService
import com.garlalin.agent.android.tools.TelegramUserAuthProgress
import java.util.UUID

/**
 * Passing a registryStore or a settingsSnapshotProvider replaces the AppEnvironment lookups.
 * Neither result is cached, so each method reads the store and the settings anew.
 */
internal class DefaultChannelSurfaceController(
    private val readService: ChannelReadService = OkHttpChannelReadService(),
    private val settingsService: ChannelSettingsService = OkHttpChannelSettingsService(),
    private val registryStore: ChannelRegistryStore? = null,
    private val settingsSnapshotProvider: () -> AppSettingsSnapshot = {
        AppEnvironment.settingsStore.snapshot()
    }
) : ChannelSurfaceController {
    // Rebuilds the screen in a fixed order: local configs, sign-in check, relay availability,
    // relay status, then either the active configured channel's chats or the relay's chats. Every
    // return path yields Result.success; a failed network step ends the walk early, returning
    // previous plus an errorMessage.
    override suspend fun refresh(previous: ChannelSurfaceState): Result<ChannelSurfaceState> {
        // Read before the token check so configured channels still show when signed out. Every
        // return path below replaces configuredChannels with this list rather than merging it with
        // previous.configuredChannels.
        val configuredChannels = channelRegistryStore().listConfigs().map(AndroidChannelConfig::toUi)

        val snapshot = settingsSnapshotProvider()
        // A blank token counts as signed out, the same as null.
        val authToken = snapshot.authToken?.takeIf(String::isNotBlank)
        if (authToken == null) {
            // Built fresh rather than copied from previous, so chats, selection, messages and
            // relay flags fall back to ChannelSurfaceState's defaults. The message depends only on
            // whether any configs exist locally.
            return Result.success(
                ChannelSurfaceState(
                    configuredChannels = configuredChannels,
                    statusMessage = if (configuredChannels.isEmpty()) {
                        "Sign in first to manage channels and load Telegram relay chats."
                    } else {
                        "Signed out. Configured channels stay local until you sign in again."
                    }
                )
            )
        }

        val baseUrl = resolveBaseUrl(snapshot.selectedRegion, snapshot.customServerUrl)
        // The configured-channel choice comes only from previous, so openConfiguredChannel sets
        // activeConfiguredChannelId before calling refresh.
        val activeConfiguredChannelId = previous.activeConfiguredChannelId
        // If the id no longer resolves, for example after disconnectChannel removed it, getConfig
        // gives null and the relay branch below runs instead.
        val activeConfiguredChannel = activeConfiguredChannelId?.let { channelRegistryStore().getConfig(it) }
        // Availability is checked even when a configured channel is active, so a failure here also
        // hides that channel's chats.
        val availability = settingsService.getTelegramUserAvailability(
            baseUrl = baseUrl,
            authToken = authToken
        )
        // Keeps previous chats, selection and messages and only adds the error.
        // isTelegramUserAvailable is left as it was because availability is unknown.
        availability.exceptionOrNull()?.let { error ->
            return Result.success(
                previous.copy(
                    isLoading = false,
                    configuredChannels = configuredChannels,
                    errorMessage = error.message ?: "Could not check Telegram account availability."
                )
            )
        }
        // Cannot throw here, because the failure case returned above.
        val relayStatus = availability.getOrThrow()

        // Status is fetched before branching because its displayName is carried into both the
        // relay view and the configured-channel view.
        val statusResult = readService.getTelegramUserStatus(baseUrl, authToken)
        // Availability is known by now, so it is recorded even though the status call failed.
        statusResult.exceptionOrNull()?.let { error ->
            return Result.success(
                previous.copy(
                    isLoading = false,
                    isTelegramUserAvailable = relayStatus.available,
                    configuredChannels = configuredChannels,
                    errorMessage = error.message ?: "Could not load Telegram relay status."
                )
            )
        }
        val status = statusResult.getOrThrow()
        // A resolved configured channel takes priority over the relay, even when the relay is not
        // connected.
        if (activeConfiguredChannel != null) {
            return loadConfiguredChannelChats(
                previous = previous,
                configuredChannels = configuredChannels,
                baseUrl = baseUrl,
                authToken = authToken,
                relayAvailable = relayStatus.available,
                relayDisplayName = status.displayName,
                config = activeConfiguredChannel
            )
        }

        // Not connected: clears the browse source, chats, selection and messages, and picks the
        // text from availability; available=false gives the "not configured on this server"
        // message. telegramUserAuthStep is not touched, so a QR or code step in progress survives
        // a refresh.
        if (!status.connected) {
            return Result.success(
                previous.copy(
                    isLoading = false,
                    isConnected = false,
                    isTelegramUserAvailable = relayStatus.available,
                    displayName = status.displayName,
                    configuredChannels = configuredChannels,
                    activeBrowseSource = null,
                    activeConfiguredChannelId = null,
                    activeBrowseLabel = null,
                    chats = emptyList(),
                    selectedChatId = null,
                    messages = emptyList(),
                    statusMessage = if (relayStatus.available) {
                        "Telegram account relay is not connected yet."
                    } else {
                        "Telegram account relay is not configured on this server."
                    },
                    errorMessage = null
                )
            )
        }

        // Capped at 12, the same limit used for configured channels.
        val chatsResult = readService.listTelegramUserChats(
            baseUrl = baseUrl,
            authToken = authToken,
            limit = 12
        )
        // The relay is connected but listing failed. Previous chats and selection are kept, while
        // the auth step moves to CONNECTED and any QR link is dropped.
        chatsResult.exceptionOrNull()?.let { error ->
            return Result.success(
                previous.copy(
                    isLoading = false,
                    isConnected = true,
                    isTelegramUserAvailable = relayStatus.available,
                    displayName = status.displayName,
                    configuredChannels = configuredChannels,
                    telegramUserAuthStep = TelegramUserAuthUiStep.CONNECTED,
                    telegramUserQrUrl = null,
                    errorMessage = error.message ?: "Could not load Telegram relay chats."
                )
            )
        }

        val chats = chatsResult.getOrThrow()
        // Selection survives only if the chat is still listed. A previous id "42" with new ids
        // ["7", "42"] keeps "42" and its messages; with ["7"] it becomes null and messages are
        // cleared below.
        val selectedChatId = previous.selectedChatId?.takeIf { chatId ->
            chats.any { chat -> chat.id == chatId }
        }
        // A successful list always switches the view to the relay source, whatever previous
        // pointed at.
        return Result.success(
            previous.copy(
                isLoading = false,
                isConnected = true,
                isTelegramUserAvailable = relayStatus.available,
                displayName = status.displayName,
                configuredChannels = configuredChannels,
                telegramUserAuthStep = TelegramUserAuthUiStep.CONNECTED,
                telegramUserQrUrl = null,
                activeBrowseSource = ChannelBrowseSource.TELEGRAM_USER,
                activeConfiguredChannelId = null,
                activeBrowseLabel = "Telegram Account",
                chats = chats.map(ChannelChat::toUi),
                selectedChatId = selectedChatId,
                messages = if (selectedChatId == null) emptyList() else previous.messages,
                statusMessage = if (chats.isEmpty()) {
                    "Relay connected, but there are no chats to show yet."
                } else {
                    "Loaded ${chats.size} chats from the Telegram relay."
                },
                errorMessage = null
            )
        )
    }

    // Resets to the relay source and clears the selection before refreshing. Because
    // activeConfiguredChannelId is null, refresh skips the configured branch and ends in the relay
    // branch, unless the user is signed out or a relay call fails first.
    override suspend fun openTelegramRelay(previous: ChannelSurfaceState): Result<ChannelSurfaceState> {
        return refresh(
            previous.copy(
                activeBrowseSource = ChannelBrowseSource.TELEGRAM_USER,
                activeConfiguredChannelId = null,
                activeBrowseLabel = "Telegram Account",
                selectedChatId = null,
                messages = emptyList(),
                statusMessage = null,
                errorMessage = null
            )
        )
    }

    // Fails fast for an unknown id, with no network call. Otherwise it stores the id and name in
    // state and lets refresh load chats through loadConfiguredChannelChats. If relay availability
    // or status fails first, refresh returns this copy with an error, so the channel shows as
    // selected next to the error.
    override suspend fun openConfiguredChannel(
        channelId: String,
        previous: ChannelSurfaceState
    ): Result<ChannelSurfaceState> {
        val config = channelRegistryStore().getConfig(channelId)
            ?: return Result.failure(IllegalArgumentException("Channel not found."))
        return refresh(
            previous.copy(
                activeBrowseSource = ChannelBrowseSource.CONFIGURED_CHANNEL,
                activeConfiguredChannelId = config.id,
                activeBrowseLabel = config.name,
                selectedChatId = null,
                messages = emptyList(),
                statusMessage = null,
                errorMessage = null
            )
        )
    }

    // Reads up to 20 messages of one chat from the source previous has active. Unlike refresh, a
    // failed read is returned as Result.failure, and the state update is left to the caller.
    override suspend fun openChat(
        chatId: String,
        previous: ChannelSurfaceState
    ): Result<ChannelSurfaceState> {
        val snapshot = settingsSnapshotProvider()
        // Sign-in is checked inline and a failed Result is returned, whereas authContext would
        // throw.
        val authToken = snapshot.authToken?.takeIf(String::isNotBlank)
            ?: return Result.failure(IllegalStateException("Sign in first to read channel messages."))
        val baseUrl = resolveBaseUrl(snapshot.selectedRegion, snapshot.customServerUrl)
        // Any source other than CONFIGURED_CHANNEL, including null, reads from the relay.
        val messagesResult = if (previous.activeBrowseSource == ChannelBrowseSource.CONFIGURED_CHANNEL) {
            val channelId = previous.activeConfiguredChannelId
                ?: return Result.failure(IllegalStateException("Select a configured channel first."))
            readService.readRegisteredChannelMessages(
                baseUrl = baseUrl,
                authToken = authToken,
                channelId = channelId,
                chatId = chatId,
                limit = 20
            )
        } else {
            readService.readTelegramUserMessages(
                baseUrl = baseUrl,
                authToken = authToken,
                chatId = chatId,
                limit = 20
            )
        }

        // Only a successful read changes selectedChatId, so a failed open keeps the earlier
        // selection. The label falls back to "channel" when none is set, for example "Loaded 20
        // messages from Telegram Account.".
        return messagesResult.fold(
            onSuccess = { messages ->
                Result.success(
                    previous.copy(
                        selectedChatId = chatId,
                        messages = messages.map(ChannelMessage::toUi),
                        statusMessage = "Loaded ${messages.size} messages from ${previous.activeBrowseLabel ?: "channel"}.",
                        errorMessage = null
                    )
                )
            },
            onFailure = { error -> Result.failure(error) }
        )
    }

    // Configured channels get a read-only notice with no server call, and this check comes before
    // the sign-in check. For the relay, the chat's unreadCount is zeroed in the local list only
    // after the server call succeeds. A chatId that is not in previous.chats leaves the list
    // unchanged, and no refresh follows.
    override suspend fun markRead(
        chatId: String,
        previous: ChannelSurfaceState
    ): Result<ChannelSurfaceState> {
        if (previous.activeBrowseSource == ChannelBrowseSource.CONFIGURED_CHANNEL) {
            return Result.success(
                previous.copy(
                    statusMessage = "Configured channel history is read-only.",
                    errorMessage = null
                )
            )
        }
        val snapshot = settingsSnapshotProvider()
        val authToken = snapshot.authToken?.takeIf(String::isNotBlank)
            ?: return Result.failure(IllegalStateException("Sign in first to mark chats as read."))
        val baseUrl = resolveBaseUrl(snapshot.selectedRegion, snapshot.customServerUrl)

        return readService.markTelegramUserChatRead(
            baseUrl = baseUrl,
            authToken = authToken,
            chatId = chatId
        ).map {
            previous.copy(
                chats = previous.chats.map { chat ->
                    if (chat.id == chatId) {
                        chat.copy(unreadCount = 0)
                    } else {
                        chat
                    }
                },
                statusMessage = "Marked chat as read.",
                errorMessage = null
            )
        }
    }

    // authContext runs first, so a signed-out user gets an exception even for an unsupported type.
    // The template lookup prefers previous.templates and falls back to defaultChannelTemplates,
    // failing only when neither has the type.
    override suspend fun connectChannel(
        type: AndroidChannelType,
        name: String,
        credentials: Map<String, String>,
        previous: ChannelSurfaceState
    ): Result<ChannelSurfaceState> {
        val (baseUrl, authToken) = authContext()
        val template = previous.templates.firstOrNull { it.type == type }
            ?: defaultChannelTemplates().firstOrNull { it.type == type }
            ?: return Result.failure(IllegalArgumentException("Unsupported channel type: ${type.wireName}"))
        // Validation sees the raw map but trims each value, so a required field holding only
        // spaces fails with "<label> is required.".
        validateChannelCredentials(template, credentials)?.let { error ->
            return Result.failure(IllegalArgumentException(error))
        }

        // Each call makes a new random id, so submitting the same channel twice creates two
        // separate configs. Values are trimmed and blank ones dropped, so empty optional fields
        // are not stored or sent. A blank name becomes the template's defaultName.
        val config = AndroidChannelConfig(
            id = UUID.randomUUID().toString(),
            type = type,
            name = name.trim().ifBlank { template.defaultName },
            credentials = credentials
                .mapValues { (_, value) -> value.trim() }
                .filterValues { value -> value.isNotBlank() }
        )

        // Server registration comes first and the config is saved locally only on success, so a
        // failed registration leaves the store untouched. The device id comes from the registry
        // snapshot.
        return settingsService.registerChannel(
            baseUrl = baseUrl,
            authToken = authToken,
            deviceId = channelRegistryStore().snapshot().deviceId,
            config = config
        ).fold(
            onSuccess = {
                channelRegistryStore().upsertConfig(config)
                refresh(
                    previous.copy(
                        statusMessage = "Added ${config.name}.",
                        errorMessage = null
                    )
                )
            },
            onFailure = { error -> Result.failure(error) }
        )
    }

    // Unregisters on the server, then removes the config locally and refreshes. If the removed
    // channel was the active one, refresh finds no config for the id and falls back to the relay
    // view.
    override suspend fun disconnectChannel(
        channelId: String,
        previous: ChannelSurfaceState
    ): Result<ChannelSurfaceState> {
        // The local lookup comes before authContext, so an unknown id fails as a Result even when
        // signed out.
        val config = channelRegistryStore().getConfig(channelId)
            ?: return Result.failure(IllegalArgumentException("Channel not found."))
        val (baseUrl, authToken) = authContext()
        return settingsService.unregisterChannel(
            baseUrl = baseUrl,
            authToken = authToken,
            channelId = config.id
        ).fold(
            onSuccess = {
                channelRegistryStore().removeConfig(config.id)
                refresh(
                    previous.copy(
                        statusMessage = "Removed ${config.name}.",
                        errorMessage = null
                    )
                )
            },
            onFailure = { error ->
                // A channel the server no longer knows is removed locally as well.
                if (error.message?.contains("not found", ignoreCase = true) == true) {
                    channelRegistryStore().removeConfig(config.id)
                    refresh(
                        previous.copy(
                            statusMessage = "Removed ${config.name}.",
                            errorMessage = null
                        )
                    )
                } else {
                    // Any other failure, including one with a null message, leaves the local
                    // config in place.
                    Result.failure(error)
                }
            }
        )
    }

    // Enabling re-registers the config with isEnabled=true. Disabling unregisters it on the server
    // but keeps it locally with isEnabled=false, so it can be enabled again later. In both cases
    // the local upsert happens only after the server step succeeds.
    override suspend fun setChannelEnabled(
        channelId: String,
        enabled: Boolean,
        previous: ChannelSurfaceState
    ): Result<ChannelSurfaceState> {
        val config = channelRegistryStore().getConfig(channelId)
            ?: return Result.failure(IllegalArgumentException("Channel not found."))
        val (baseUrl, authToken) = authContext()
        val updated = config.copy(isEnabled = enabled)

        return if (enabled) {
            settingsService.registerChannel(
                baseUrl = baseUrl,
                authToken = authToken,
                deviceId = channelRegistryStore().snapshot().deviceId,
                config = updated
            ).fold(
                onSuccess = {
                    channelRegistryStore().upsertConfig(updated)
                    refresh(
                        previous.copy(
                            statusMessage = "Enabled ${config.name}.",
                            errorMessage = null
                        )
                    )
                },
                onFailure = { error -> Result.failure(error) }
            )
        } else {
            settingsService.unregisterChannel(
                baseUrl = baseUrl,
                authToken = authToken,
                channelId = config.id
            ).fold(
                onSuccess = {
                    channelRegistryStore().upsertConfig(updated)
                    refresh(
                        previous.copy(
                            statusMessage = "Paused ${config.name}.",
                            errorMessage = null
                        )
                    )
                },
                onFailure = { error ->
                    if (error.message?.contains("not found", ignoreCase = true) == true) {
                        // Same not-found rule as disconnectChannel, but the config is kept and
                        // marked paused rather than removed.
                        channelRegistryStore().upsertConfig(updated)
                        refresh(
                            previous.copy(
                                statusMessage = "Paused ${config.name}.",
                                errorMessage = null
                            )
                        )
                    } else {
                        Result.failure(error)
                    }
                }
            )
        }
    }

    // Starts the QR flow without a refresh. The returned qrUrl goes straight into state for
    // display, and the step becomes QR.
    override suspend fun startTelegramUserQrAuth(previous: ChannelSurfaceState): Result<ChannelSurfaceState> {
        val (baseUrl, authToken) = authContext()
        // isTelegramUserAvailable is set to true here because the server accepted the QR start request.
        return settingsService.startTelegramUserQrAuth(baseUrl, authToken).map { progress ->
            previous.copy(
                isLoading = false,
                isTelegramUserAvailable = true,
                telegramUserAuthStep = TelegramUserAuthUiStep.QR,
                telegramUserQrUrl = progress.qrUrl,
                statusMessage = "Scan the QR code in Telegram to link your account.",
                errorMessage = null
            )
        }
    }

    // Handles one poll of the QR flow. connected is tested before requires2FA, so a progress with
    // both flags set counts as connected here, whereas applyTelegramAuthProgress tests 2FA first.
    override suspend fun checkTelegramUserQrAuth(previous: ChannelSurfaceState): Result<ChannelSurfaceState> {
        val (baseUrl, authToken) = authContext()
        return settingsService.checkTelegramUserQrAuth(baseUrl, authToken).fold(
            onSuccess = { progress ->
                if (progress.connected) {
                    refresh(
                        previous.copy(
                            telegramUserAuthStep = TelegramUserAuthUiStep.CONNECTED,
                            telegramUserQrUrl = null,
                            statusMessage = "Telegram account connected.",
                            errorMessage = null
                        )
                    )
                } else if (progress.requires2FA) {
                    Result.success(
                        previous.copy(
                            isLoading = false,
                            telegramUserAuthStep = TelegramUserAuthUiStep.TWO_FA,
                            telegramUserQrUrl = null,
                            statusMessage = "Telegram needs your 2FA password.",
                            errorMessage = null
                        )
                    )
                } else {
                    // Still waiting: the earlier QR link is kept when the server sends none. A
                    // previous link L with a null progress.qrUrl keeps L.
                    Result.success(
                        previous.copy(
                            isLoading = false,
                            telegramUserAuthStep = TelegramUserAuthUiStep.QR,
                            telegramUserQrUrl = progress.qrUrl ?: previous.telegramUserQrUrl,
                            statusMessage = "Still waiting for the QR scan.",
                            errorMessage = null
                        )
                    )
                }
            },
            onFailure = { error -> Result.failure(error) }
        )
    }

    // The phone is trimmed and must be non-blank. This check runs before authContext, so empty
    // input fails as a Result even when signed out. Success only moves the step to CODE; the
    // returned value is not read.
    override suspend fun startTelegramUserPhoneAuth(
        phone: String,
        previous: ChannelSurfaceState
    ): Result<ChannelSurfaceState> {
        val normalizedPhone = phone.trim()
        if (normalizedPhone.isBlank()) {
            return Result.failure(IllegalArgumentException("Phone number is required."))
        }
        val (baseUrl, authToken) = authContext()
        return settingsService.startTelegramUserPhoneAuth(baseUrl, authToken, normalizedPhone).map {
            previous.copy(
                isLoading = false,
                telegramUserAuthStep = TelegramUserAuthUiStep.CODE,
                telegramUserQrUrl = null,
                statusMessage = "Verification code sent to your Telegram app.",
                errorMessage = null
            )
        }
    }

    // Same trim-and-require rule as the phone step. The server's progress is interpreted by
    // applyTelegramAuthProgress.
    override suspend fun submitTelegramUserCode(
        code: String,
        previous: ChannelSurfaceState
    ): Result<ChannelSurfaceState> {
        val normalizedCode = code.trim()
        if (normalizedCode.isBlank()) {
            return Result.failure(IllegalArgumentException("Verification code is required."))
        }
        val (baseUrl, authToken) = authContext()
        return settingsService.submitTelegramUserCode(baseUrl, authToken, normalizedCode).fold(
            onSuccess = { progress -> applyTelegramAuthProgress(previous, progress) },
            onFailure = { error -> Result.failure(error) }
        )
    }

    // A successful submit is treated as connected without reading the response, and refresh then
    // reloads status and chats.
    override suspend fun submitTelegramUserPassword(
        password: String,
        previous: ChannelSurfaceState
    ): Result<ChannelSurfaceState> {
        val normalizedPassword = password.trim()
        if (normalizedPassword.isBlank()) {
            return Result.failure(IllegalArgumentException("2FA password is required."))
        }
        val (baseUrl, authToken) = authContext()
        return settingsService.submitTelegramUserPassword(baseUrl, authToken, normalizedPassword).fold(
            onSuccess = {
                refresh(
                    previous.copy(
                        telegramUserAuthStep = TelegramUserAuthUiStep.CONNECTED,
                        telegramUserQrUrl = null,
                        statusMessage = "Telegram account connected.",
                        errorMessage = null
                    )
                )
            },
            onFailure = { error -> Result.failure(error) }
        )
    }

    // The values set here are provisional: refresh re-reads relay status and overwrites
    // isConnected and displayName from the server. The IDLE step persists through its
    // not-connected branch because that branch leaves the step alone.
    override suspend fun disconnectTelegramUser(previous: ChannelSurfaceState): Result<ChannelSurfaceState> {
        val (baseUrl, authToken) = authContext()
        return settingsService.disconnectTelegramUser(baseUrl, authToken).fold(
            onSuccess = {
                refresh(
                    previous.copy(
                        isLoading = false,
                        isConnected = false,
                        displayName = null,
                        telegramUserAuthStep = TelegramUserAuthUiStep.IDLE,
                        telegramUserQrUrl = null,
                        statusMessage = "Telegram account relay disconnected.",
                        errorMessage = null
                    )
                )
            },
            onFailure = { error -> Result.failure(error) }
        )
    }

    // Lists at most 12 chats of a registered channel. isConnected is always false in this view
    // because chats come from the configured channel, not the relay.
    private suspend fun loadConfiguredChannelChats(
        previous: ChannelSurfaceState,
        configuredChannels: List<ConfiguredChannelUiItem>,
        baseUrl: String,
        authToken: String,
        relayAvailable: Boolean,
        relayDisplayName: String?,
        config: AndroidChannelConfig
    ): Result<ChannelSurfaceState> {
        // A failure here clears chats, selection and messages rather than keeping them, because
        // previous may hold the relay's or another channel's chats.
        val chatsResult = readService.listRegisteredChannelChats(
            baseUrl = baseUrl,
            authToken = authToken,
            channelId = config.id,
            limit = 12
        )
        chatsResult.exceptionOrNull()?.let { error ->
            return Result.success(
                previous.copy(
                    isLoading = false,
                    isConnected = false,
                    isTelegramUserAvailable = relayAvailable,
                    displayName = relayDisplayName,
                    configuredChannels = configuredChannels,
                    activeBrowseSource = ChannelBrowseSource.CONFIGURED_CHANNEL,
                    activeConfiguredChannelId = config.id,
                    activeBrowseLabel = config.name,
                    chats = emptyList(),
                    selectedChatId = null,
                    messages = emptyList(),
                    errorMessage = error.message ?: "Could not load ${config.name} chats."
                )
            )
        }

        val chats = chatsResult.getOrThrow()
        // Same keep-if-still-listed rule as the relay branch of refresh, with messages cleared
        // when the selection drops.
        val selectedChatId = previous.selectedChatId?.takeIf { chatId ->
            chats.any { chat -> chat.id == chatId }
        }
        return Result.success(
            previous.copy(
                isLoading = false,
                isConnected = false,
                isTelegramUserAvailable = relayAvailable,
                displayName = relayDisplayName,
                configuredChannels = configuredChannels,
                activeBrowseSource = ChannelBrowseSource.CONFIGURED_CHANNEL,
                activeConfiguredChannelId = config.id,
                activeBrowseLabel = config.name,
                chats = chats.map(ChannelChat::toUi),
                selectedChatId = selectedChatId,
                messages = if (selectedChatId == null) emptyList() else previous.messages,
                statusMessage = if (chats.isEmpty()) {
                    "${config.name} is connected, but there are no server-side chats yet."
                } else {
                    "Loaded ${chats.size} chats from ${config.name}."
                },
                errorMessage = null
            )
        )
    }

    // Maps a code-submit response onto the next auth step: 2FA needed, connected (followed by
    // refresh), or neither, which stays on CODE. The QR link is cleared in the first two cases and
    // left as it is in the third.
    private suspend fun applyTelegramAuthProgress(
        previous: ChannelSurfaceState,
        progress: TelegramUserAuthProgress
    ): Result<ChannelSurfaceState> {
        return when {
            progress.requires2FA -> Result.success(
                previous.copy(
                    isLoading = false,
                    telegramUserAuthStep = TelegramUserAuthUiStep.TWO_FA,
                    telegramUserQrUrl = null,
                    statusMessage = "Telegram needs your 2FA password.",
                    errorMessage = null
                )
            )

            progress.connected -> refresh(
                previous.copy(
                    telegramUserAuthStep = TelegramUserAuthUiStep.CONNECTED,
                    telegramUserQrUrl = null,
                    statusMessage = "Telegram account connected.",
                    errorMessage = null
                )
            )

            else -> Result.success(
                previous.copy(
                    isLoading = false,
                    telegramUserAuthStep = TelegramUserAuthUiStep.CODE,
                    statusMessage = "Verification code accepted. Complete any remaining Telegram steps.",
                    errorMessage = null
                )
            )
        }
    }

    // Shared by the management and sign-in actions. A missing or blank token is thrown as
    // IllegalStateException rather than returned, so callers of those actions receive an
    // exception, not a failed Result.
    private fun authContext(): Pair<String, String> {
        val snapshot = settingsSnapshotProvider()
        val authToken = snapshot.authToken?.takeIf(String::isNotBlank)
            ?: throw IllegalStateException("Sign in first to manage channels.")
        val baseUrl = resolveBaseUrl(snapshot.selectedRegion, snapshot.customServerUrl)
        return baseUrl to authToken
    }

    // Returns the message for the first required field whose value is missing or blank after
    // trimming, checked in template order, or null when all are present. Optional fields and keys
    // not in the template are not checked.
    private fun validateChannelCredentials(
        template: AndroidChannelTemplate,
        credentials: Map<String, String>
    ): String? {
        val missing = template.fields.firstOrNull { field ->
            field.isRequired && credentials[field.key]?.trim().isNullOrBlank()
        } ?: return null
        return "${missing.label} is required."
    }

    // Resolved on every call, so the AppEnvironment store is used only when none was injected.
    private fun channelRegistryStore(): ChannelRegistryStore = registryStore ?: AppEnvironment.channelRegistryStore
}
