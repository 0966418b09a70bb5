/*
 * Renders the channels screen from a ChannelSurfaceState snapshot and passes each data-changing
 * action to a callback. Locally it keeps only input state: typed text, the sign-in method chip and
 * the chosen template. ChannelSettingsView lays out every section in one scrolling column. It
 * hands relay sign-in to TelegramRelaySignIn, which switches on the auth step, and channel
 * creation to ConnectChannelForm, which shows its fields only after a template chip is chosen.
 * Results such as a new auth step, a toggled switch or a selected chat appear only once the caller
 * supplies an updated state.
 */
package com.garlalin.agent.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.garlalin.agent.android.R
import com.garlalin.agent.android.state.AndroidChannelType
import com.garlalin.agent.android.state.SecretFieldType

/**
 * Channels: Telegram relay sign-in (QR, phone, code, 2FA) and its chats, the configured bot channels
 * (connect with credentials, enable, remove, browse), and a chat's messages (open as a conversation, mark read).
 */
@Composable
fun ChannelSettingsView(
    state: ChannelSurfaceState,
    onRefresh: () -> Unit,
    onStartQrAuth: () -> Unit,
    onCheckQrAuth: () -> Unit,
    onStartPhoneAuth: (phone: String) -> Unit,
    onSubmitCode: (code: String) -> Unit,
    onSubmitPassword: (password: String) -> Unit,
    onDisconnectTelegram: () -> Unit,
    onOpenRelayChats: () -> Unit,
    onOpenConfiguredChannel: (channelId: String) -> Unit,
    onOpenChat: (chatId: String) -> Unit,
    onMarkRead: (chatId: String) -> Unit,
    onConnectChannel: (type: AndroidChannelType, name: String, credentials: Map<String, String>) -> Unit,
    onSetChannelEnabled: (channelId: String, enabled: Boolean) -> Unit,
    onRemoveChannel: (channelId: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The whole screen is one vertically scrolling column, so every list below is drawn in full
    // with forEach rather than lazily.
    Column(modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.channels_title), style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
            TextButton(onClick = onRefresh) { Text(stringResource(R.string.channels_refresh)) }
        }
        // The progress bar, status line and error line are independent, so all three can show
        // together.
        if (state.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
        state.statusMessage?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // isConnected is the relay's own connection, which signing in below makes: an available relay offers its sign-in.
        Text(stringResource(R.string.channels_telegram_relay_section), style = MaterialTheme.typography.titleMedium)
        // If the relay is unavailable but isConnected is true, this section shows only its title.
        if (state.isTelegramUserAvailable) {
            TelegramRelaySignIn(state, onStartQrAuth, onCheckQrAuth, onStartPhoneAuth, onSubmitCode, onSubmitPassword, onDisconnectTelegram, onOpenRelayChats)
        } else if (!state.isConnected) {
            Text(stringResource(R.string.channels_unavailable), style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.channels_unavailable_detail), style = MaterialTheme.typography.bodySmall)
        }

        HorizontalDivider()
        Text(stringResource(R.string.channels_bot_channels_section), style = MaterialTheme.typography.titleMedium)
        if (state.configuredChannels.isEmpty()) Text(stringResource(R.string.channels_no_bots), style = MaterialTheme.typography.bodySmall)
        state.configuredChannels.forEach { channel ->
            Row(Modifier.fillMaxWidth().testTag("channel-${channel.id}"), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f).clickable { onOpenConfiguredChannel(channel.id) }) {
                    Text("${channel.name} · ${channel.type}")
                    Text("${channel.summary} · ${channel.status}", style = MaterialTheme.typography.bodySmall)
                }
                // The switch is on only when status is exactly "Active". Toggling reports the new
                // value, but the switch moves only when a new state brings a changed status.
                Switch(checked = channel.status == "Active", onCheckedChange = { onSetChannelEnabled(channel.id, it) })
                TextButton(onClick = { onRemoveChannel(channel.id) }) { Text(stringResource(R.string.delete), color = MaterialTheme.colorScheme.error) }
            }
        }
        ConnectChannelForm(state, onConnectChannel)

        // The chat list appears only while a browse source is set. The heading falls back to the
        // generic recent-chats label when the source has no label.
        if (state.activeBrowseSource != null) {
            HorizontalDivider()
            Text(state.activeBrowseLabel ?: stringResource(R.string.channels_recent_chats), style = MaterialTheme.typography.titleMedium)
            state.chats.forEach { chat ->
                Row(
                    Modifier.fillMaxWidth().clickable { onOpenChat(chat.id) }.padding(vertical = 6.dp).testTag("channel-chat-${chat.id}"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        // The selected chat is marked by a heavier title style only.
                        Text(chat.name, style = if (chat.id == state.selectedChatId) MaterialTheme.typography.titleSmall else MaterialTheme.typography.bodyLarge)
                        Text(chat.type, style = MaterialTheme.typography.bodySmall)
                    }
                    // The unread badge and the mark-read button appear only when the count is
                    // above zero.
                    if (chat.unreadCount > 0) {
                        Badge { Text("${chat.unreadCount}") }
                        TextButton(onClick = { onMarkRead(chat.id) }) { Text(stringResource(R.string.channels_mark_read)) }
                    }
                }
            }
        }
        // The messages section depends only on selectedChatId, so it stays visible even when the
        // browse list above is hidden.
        state.selectedChatId?.let {
            Text(stringResource(R.string.channels_messages), style = MaterialTheme.typography.titleMedium)
            if (state.messages.isEmpty()) Text(stringResource(R.string.channels_no_messages), style = MaterialTheme.typography.bodySmall)
            state.messages.forEach { message ->
                Column(Modifier.fillMaxWidth().padding(start = if (message.isOutgoing) 32.dp else 0.dp)) {
                    Text("${message.senderName} · ${message.date}", style = MaterialTheme.typography.labelSmall)
                    Text(message.summary)
                }
            }
        }
    }
}

/**
 * Shows the controls for the current step of the relay sign-in. One text field value is shared by
 * the phone, code and password steps.
 */
@Composable
private fun TelegramRelaySignIn(
    state: ChannelSurfaceState,
    onStartQrAuth: () -> Unit,
    onCheckQrAuth: () -> Unit,
    onStartPhoneAuth: (String) -> Unit,
    onSubmitCode: (String) -> Unit,
    onSubmitPassword: (String) -> Unit,
    onDisconnectTelegram: () -> Unit,
    onOpenRelayChats: () -> Unit,
) {
    // The method choice has no key, so it survives step changes for as long as this composable
    // stays in the composition.
    var usePhone by remember { mutableStateOf(false) }
    // Keyed on the auth step, so the field empties whenever the step changes. For example, after a
    // phone number is sent and the step becomes CODE, the number is not left in the box to be
    // submitted as the code.
    var input by remember(state.telegramUserAuthStep) { mutableStateOf("") }
    // Local field composable bound to the shared input; secret masks the characters as a password.
    @Composable
    fun Field(label: Int, tag: String, secret: Boolean = false) = OutlinedTextField(
        value = input, onValueChange = { input = it }, label = { Text(stringResource(label)) }, singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        modifier = Modifier.fillMaxWidth().testTag(tag),
    )
    when (state.telegramUserAuthStep) {
        TelegramUserAuthUiStep.CONNECTED -> {
            Text("${stringResource(R.string.channels_connected_as)} ${state.displayName.orEmpty()}")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onOpenRelayChats, modifier = Modifier.testTag("channels-view-chats")) { Text(stringResource(R.string.channels_view_chats)) }
                OutlinedButton(onClick = onDisconnectTelegram) { Text(stringResource(R.string.channels_disconnect)) }
            }
        }
        TelegramUserAuthUiStep.QR -> {
            Text(stringResource(R.string.channels_scan_with_app))
            // The QR image is drawn only when there is a URL and qrBitmap returns a bitmap.
            // FilterQuality.None keeps the module edges sharp when the bitmap is scaled to 200dp.
            state.telegramUserQrUrl?.let { url -> qrBitmap(url)?.let { Image(it, url, Modifier.size(200.dp), filterQuality = FilterQuality.None) } }
            Text(stringResource(R.string.channels_waiting_for_scan), style = MaterialTheme.typography.bodySmall)
            // Sign-in by QR does not poll here; the status is checked only when this button is
            // tapped.
            OutlinedButton(onClick = onCheckQrAuth) { Text(stringResource(R.string.channels_check_status)) }
        }
        TelegramUserAuthUiStep.CODE -> {
            Text(stringResource(R.string.channels_code_sent_hint), style = MaterialTheme.typography.bodySmall)
            Field(R.string.channels_verification_code, "channels-code")
            // The code is trimmed before submission, and the button stays disabled while the input
            // is blank.
            Button(onClick = { onSubmitCode(input.trim()) }, enabled = input.isNotBlank()) { Text(stringResource(R.string.channels_verify_code)) }
        }
        TelegramUserAuthUiStep.TWO_FA -> {
            Text(stringResource(R.string.channels_2fa_enabled_hint), style = MaterialTheme.typography.bodySmall)
            Field(R.string.channels_2fa_password, "channels-password", secret = true)
            // The password is sent as typed, surrounding spaces included; only the enable check
            // ignores whitespace.
            Button(onClick = { onSubmitPassword(input) }, enabled = input.isNotBlank()) { Text(stringResource(R.string.channels_submit_password)) }
        }
        // IDLE and PHONE share a layout. In PHONE the phone field is forced on even when the QR
        // chip is selected.
        TelegramUserAuthUiStep.IDLE, TelegramUserAuthUiStep.PHONE -> {
            Text(stringResource(R.string.channels_not_connected), style = MaterialTheme.typography.bodySmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(selected = !usePhone, onClick = { usePhone = false }, label = { Text(stringResource(R.string.channels_use_qr)) })
                FilterChip(selected = usePhone, onClick = { usePhone = true }, label = { Text(stringResource(R.string.channels_use_phone)) })
            }
            if (usePhone || state.telegramUserAuthStep == TelegramUserAuthUiStep.PHONE) {
                Field(R.string.channels_phone_number, "channels-phone")
                // The phone number is trimmed, and sending it is expected to move the caller's
                // state to the CODE step.
                Button(onClick = { onStartPhoneAuth(input.trim()) }, enabled = input.isNotBlank()) { Text(stringResource(R.string.channels_send_code)) }
            } else {
                Text(stringResource(R.string.channels_qr_hint), style = MaterialTheme.typography.bodySmall)
                Button(onClick = onStartQrAuth) { Text(stringResource(R.string.channels_generate_qr)) }
            }
        }
    }
}

/**
 * Offers one chip per template; picking one reveals a name field and that template's credential
 * fields, and submitting hands them to onConnectChannel.
 */
@Composable
private fun ConnectChannelForm(
    state: ChannelSurfaceState,
    onConnectChannel: (AndroidChannelType, String, Map<String, String>) -> Unit,
) {
    // Holds an index into state.templates, not the template itself. If the list changes, the index
    // may point at a different entry or past the end.
    var selected by remember { mutableStateOf<Int?>(null) }
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Tapping the selected chip again clears the selection, which hides the form.
        state.templates.forEachIndexed { i, template ->
            FilterChip(selected = selected == i, onClick = { selected = if (selected == i) null else i }, label = { Text(template.type.displayName) })
        }
    }
    // getOrNull turns an out-of-range index into no selection. Returning early leaves only the
    // chip row on screen.
    val template = selected?.let(state.templates::getOrNull) ?: return
    // Both name and values are keyed on the template, so switching templates resets the name to
    // its default and drops every typed credential.
    var name by remember(template) { mutableStateOf(template.defaultName) }
    val values = remember(template) { mutableStateMapOf<String, String>() }
    Text(template.description, style = MaterialTheme.typography.bodySmall)
    OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.channels_channel_name)) }, singleLine = true)
    // A value is stored under a field's key only once the user types in that field, so untouched
    // optional fields are absent from the submitted map.
    template.fields.forEach { field ->
        OutlinedTextField(
            values[field.key].orEmpty(), { values[field.key] = it }, Modifier.fillMaxWidth().testTag("channel-field-${field.key}"),
            label = { Text(field.label) }, placeholder = field.placeholder?.let { { Text(it) } }, singleLine = true,
            visualTransformation = if (field.fieldType in setOf(SecretFieldType.TOKEN, SecretFieldType.API_KEY, SecretFieldType.PASSWORD)) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        )
    }
    // Connecting needs a non-blank name and a non-blank value for each required field. For
    // example, a template with a required token stays disabled until the token has text. On click
    // it sends the trimmed name and a toMap copy of the values, then clears the selection so the
    // form closes.
    Button(
        onClick = { onConnectChannel(template.type, name.trim(), values.toMap()); selected = null },
        enabled = name.isNotBlank() && template.fields.filter { it.isRequired }.all { !values[it.key].isNullOrBlank() },
        modifier = Modifier.testTag("channel-connect"),
    ) { Text(stringResource(R.string.channels_connect)) }
}
