package com.garlalin.agent.android.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CameraAlt
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.RecordVoiceOver
import androidx.compose.material.icons.rounded.Translate
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.garlalin.agent.android.llm.ProviderEndpointBuilder
import com.garlalin.agent.android.state.AppSettingsSnapshot
import com.garlalin.agent.android.state.CapabilityProviderSettings
import com.garlalin.agent.android.ui.AppRootUiState
import okhttp3.OkHttpClient
import okhttp3.Request

// Accessors for the navigation screen and mesh QR draft state held by SettingsNavHost.
private fun readCurrentScreen(currentScreen: MutableState<String>): String = currentScreen.value

private fun writeCurrentScreen(currentScreen: MutableState<String>, screen: String) {
    currentScreen.value = screen
}

private fun readMeshQrDraft(meshQrDraft: MutableState<String>): String = meshQrDraft.value

private fun writeMeshQrDraft(meshQrDraft: MutableState<String>, draft: String) {
    meshQrDraft.value = draft
}

private fun completeMeshPairingFromQr(
    onCompleteMeshPairingFromQr: (String) -> Unit,
    meshQrDraft: MutableState<String>,
) {
    // Sends whatever draft text is current at the moment of the call, without validating it here.
    onCompleteMeshPairingFromQr(readMeshQrDraft(meshQrDraft))
}

private fun updateCapabilityProviderSettings(
    current: AppSettingsSnapshot,
    capability: String,
    enabled: Boolean,
    baseUrl: String,
    model: String,
    apiKey: String,
): AppSettingsSnapshot {
    // Only the model is trimmed here; the base URL is stored exactly as entered.
    val nextConfig = CapabilityProviderSettings(
        capability = capability,
        enabled = enabled,
        baseUrl = baseUrl,
        model = model.trim(),
    )
    // Any earlier entry for this capability is dropped before the new one is added, so each
    // capability appears at most once. The list is kept sorted by capability name.
    val nextCapabilityProviders = current.capabilityProviders
        .filterNot { it.capability == capability }
        .plus(nextConfig)
        .sortedBy { it.capability }
    // A blank or whitespace-only key removes the stored key for this capability instead of saving
    // an empty string.
    val trimmedApiKey = apiKey.trim().ifBlank { null }
    val nextKeys = if (trimmedApiKey == null) {
        current.capabilityKeys - capability
    } else {
        current.capabilityKeys + (capability to trimmedApiKey)
    }
    return current.copy(
        capabilityProviders = nextCapabilityProviders,
        capabilityKeys = nextKeys,
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BackableScaffold(
    title: String,
    onBack: () -> Unit,
    content: @Composable (Modifier) -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = title,
                        style = MaterialTheme.typography.headlineMedium,
                    )
                },
                navigationIcon = {
                    TextButton(onClick = onBack) {
                        Text("Back", color = LimeSecondary)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Black,
                ),
            )
        },
        containerColor = Color.Black,
    ) { padding ->
        content(Modifier.padding(padding))
    }
}

private fun buildCapabilityProviderItems(uiState: AppRootUiState): List<CapabilityProviderUiItem> {
    // If two entries share a capability, the last one wins. Capabilities missing from settings
    // produce items with empty fields.
    val configs = uiState.settings.capabilityProviders.associateBy { it.capability }
    // Duplicate display names are collapsed, and the first occurrence keeps its position.
    val availableProviders = uiState.settings.providers.map { it.displayName }.distinct()

    // The order of this list is the order the items are shown in.
    return listOf(
        capabilityItem(
            capability = "vision",
            displayName = "Vision",
            icon = Icons.Rounded.Visibility,
            iconTint = Color(0xFF3B82F6),
            description = "Analyze images, screenshots, and documents with AI vision models.",
            config = configs["vision"],
            apiKey = uiState.settings.capabilityKeys["vision"],
            availableProviders = availableProviders,
        ),
        capabilityItem(
            capability = "tts",
            displayName = "Text-to-Speech",
            icon = Icons.Rounded.RecordVoiceOver,
            iconTint = Color(0xFFA855F7),
            description = "Convert text responses to natural-sounding speech.",
            config = configs["tts"],
            apiKey = uiState.settings.capabilityKeys["tts"],
            availableProviders = availableProviders,
        ),
        capabilityItem(
            capability = "stt",
            displayName = "Speech-to-Text",
            icon = Icons.Rounded.CameraAlt,
            iconTint = Color(0xFFEC4899),
            description = "Transcribe voice input and audio files to text.",
            config = configs["stt"],
            apiKey = uiState.settings.capabilityKeys["stt"],
            availableProviders = availableProviders,
        ),
        capabilityItem(
            capability = "image_gen",
            displayName = "Image Generation",
            icon = Icons.Rounded.Image,
            iconTint = Color(0xFF22C55E),
            description = "Create images from text descriptions using AI.",
            config = configs["image_gen"],
            apiKey = uiState.settings.capabilityKeys["image_gen"],
            availableProviders = availableProviders,
        ),
        capabilityItem(
            capability = "translation",
            displayName = "Translation",
            icon = Icons.Rounded.Translate,
            iconTint = Color(0xFFF97316),
            description = "Translate between languages using specialized models.",
            config = configs["translation"],
            apiKey = uiState.settings.capabilityKeys["translation"],
            availableProviders = availableProviders,
        ),
    )
}

private fun capabilityItem(
    capability: String,
    displayName: String,
    icon: ImageVector,
    iconTint: Color,
    description: String,
    config: CapabilityProviderSettings?,
    apiKey: String?,
    availableProviders: List<String>,
): CapabilityProviderUiItem {
    return CapabilityProviderUiItem(
        capability = capability,
        displayName = displayName,
        icon = icon,
        iconTint = iconTint,
        provider = config?.baseUrl?.takeIf { it.isNotBlank() }?.let(::hostOrOriginal),
        availableProviders = availableProviders,
        description = description,
        baseUrl = config?.baseUrl.orEmpty(),
        apiKey = apiKey.orEmpty(),
        model = config?.model.orEmpty(),
        enabled = config?.enabled == true,
    )
}

private fun hostOrOriginal(value: String): String {
    return runCatching { java.net.URL(value).host.ifBlank { value } }.getOrDefault(value)
}

/**
 * Returns null when the provider answered a models request with a success status, otherwise a
 * message for the user. Validation errors are returned before any network call is made. This call
 * blocks on the network, so it must not run on the main thread.
 */
private fun testCapabilityProviderConnection(baseUrl: String, apiKey: String, model: String): String? {
    val trimmed = baseUrl.trim()
    if (trimmed.isBlank()) return "Base URL is required."
    val normalized = ProviderEndpointBuilder.normalizeBaseUrl(trimmed)
    if (!ProviderEndpointBuilder.isValidUrl(normalized)) return "Invalid URL."
    if (model.trim().isBlank()) return "Model is required."

    return runCatching {
        val providerType = ProviderEndpointBuilder.detectProviderType(normalized)
        val request = Request.Builder()
            .url(ProviderEndpointBuilder.modelsUrl(normalized, providerType))
            .apply {
                // With a blank key the request goes out with no auth header at all, so endpoints
                // that allow anonymous listing can still pass.
                if (apiKey.isNotBlank()) {
                    val (headerName, headerValue) = ProviderEndpointBuilder.authHeader(providerType, apiKey.trim())
                    header(headerName, headerValue)
                    // The version header is added only when a key is present and the detected type
                    // is anthropic.
                    if (providerType == "anthropic") {
                        header("anthropic-version", "2023-06-01")
                    }
                }
            }
            .build()

        // A new client is built for each test, and the response is closed by use. Exceptions
        // thrown here or while building the request, such as a malformed URL or an unreachable
        // host, become the error text, or "Connection failed." when they carry no message.
        OkHttpClient().newCall(request).execute().use { response ->
            if (response.isSuccessful) {
                null
            } else {
                "Server returned ${response.code}."
            }
        }
    }.getOrElse { error ->
        error.message ?: "Connection failed."
    }
}
