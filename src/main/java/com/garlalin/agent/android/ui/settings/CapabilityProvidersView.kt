/*
 * Renders a settings screen that lists AI capabilities and lets the user set a custom endpoint for
 * each one. CapabilityProvidersView draws one row per item, falling back to five built-in items
 * when the caller passes none. Tapping a row stores that item in selectedCapability, and while it
 * is non-null a CapabilityDetailSheet is shown. The sheet edits its own copies of the enabled
 * flag, base URL, API key and model. Save and remove pass those values to the caller's optional
 * callbacks and then clear the selection, which closes the sheet; dismissing the sheet clears it
 * without calling anything.
 */
package com.garlalin.agent.android.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CameraAlt
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.RecordVoiceOver
import androidx.compose.material.icons.rounded.Translate
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garlalin.agent.android.R
import com.garlalin.agent.android.ui.CategoryIcon
import com.garlalin.agent.android.ui.Spacing

/**
 * The save, remove and test callbacks are nullable. When save or remove is null, its button still
 * closes the sheet but passes nothing out. When onTestConnection is null, the sheet shows no test
 * button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CapabilityProvidersView(
    capabilities: List<CapabilityProviderUiItem>,
    onAssignProvider: (capability: String, providerRef: String) -> Unit,
    onBack: () -> Unit,
    onSaveCapability: ((capability: String, enabled: Boolean, baseUrl: String, apiKey: String, model: String) -> Unit)? = null,
    onRemoveCapability: ((capability: String) -> Unit)? = null,
    onTestConnection: ((baseUrl: String, apiKey: String, model: String) -> String?)? = null,
    modifier: Modifier = Modifier
) {
    // Null means no sheet is open. It holds the item as it was when tapped, so the sheet shows
    // that snapshot even if the list changes. Plain remember does not keep it across activity
    // recreation.
    var selectedCapability by remember { mutableStateOf<CapabilityProviderUiItem?>(null) }

    // Rebuilt on every recomposition. Fields not passed here take the constructor defaults of
    // CapabilityProviderUiItem, which decide what each row shows as its enabled state and
    // subtitle.
    val defaultCapabilities = listOf(
        CapabilityProviderUiItem(
            capability = "vision",
            displayName = "Vision",
            icon = Icons.Rounded.Visibility,
            color = Color(0xFF3B82F6),
            null,
            emptyList(),
            description = "Analyze images, screenshots, and documents with AI vision models."
        ),
        CapabilityProviderUiItem(
            capability = "tts",
            displayName = "Text-to-Speech",
            icon = Icons.Rounded.RecordVoiceOver,
            color = Color(0xFFA855F7),
            null,
            emptyList(),
            description = "Convert text responses to natural-sounding speech."
        ),
        CapabilityProviderUiItem(
            capability = "stt",
            displayName = "Speech-to-Text",
            icon = Icons.Rounded.CameraAlt,
            color = Color(0xFFEC4899),
            null,
            emptyList(),
            description = "Transcribe voice input and audio files to text."
        ),
        CapabilityProviderUiItem(
            capability = "image_gen",
            displayName = "Image Generation",
            icon = Icons.Rounded.Image,
            color = Color(0xFF22C55E),
            null,
            emptyList(),
            description = "Create images from text descriptions using AI."
        ),
        CapabilityProviderUiItem(
            capability = "translation",
            displayName = "Translation",
            icon = Icons.Rounded.Translate,
            color = Color(0xFFF97316),
            null,
            emptyList(),
            description = "Translate between languages using specialized models."
        )
    )

    // Fall back to the built-in capability list when none are supplied
    val items = capabilities.ifEmpty { defaultCapabilities }

    // Both the app bar and the page background are forced to black rather than taken from the
    // theme.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.providers_capabilities)) },
                navigationIcon = { BackNavigationIcon(onBack) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Black)
            )
        },
        containerColor = Color.Black
    ) { padding ->
        LazyColumn(
            modifier = modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            // Header text above the list. The padding lines it up with the rows below.
            item {
                Text(
                    stringResource(R.string.cap_providers_capability),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = Spacing.lg, vertical = Spacing.sm)
                )
            }
            // A white divider at 6% alpha, a faint separator on the black background.
            item { HorizontalDivider(color = Color.White.copy(alpha = 0.06f)) }

            // Each row's click stores its own item, which opens the detail sheet for that
            // capability.
            items(items) { cap ->
                CapabilityRow(capability = cap, onClick = { selectedCapability = cap })
            }

            // Explanatory footer after the last capability row.
            item {
                Text(
                    stringResource(R.string.cap_providers_description),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(Spacing.lg)
                )
            }
        }

        // The sheet is composed only while a capability is selected. Clearing the selection
        // removes it from composition, so its saveable fields are seeded again from the item the
        // next time it opens. Save and remove both reset the selection after calling out, so the
        // sheet closes whether or not a callback was given.
        selectedCapability?.let { cap ->
            CapabilityDetailSheet(
                capability = cap,
                onSave = { enabled, baseUrl, apiKey, model ->
                    onSaveCapability?.invoke(cap.capability, enabled, baseUrl, apiKey, model)
                    selectedCapability = null
                },
                onRemove = {
                    onRemoveCapability?.invoke(cap.capability)
                    selectedCapability = null
                },
                onTestConnection = onTestConnection,
                onDismiss = { selectedCapability = null }
            )
        }
    }
}

/**
 * Edits enabled, base URL, API key and model for one capability. Nothing is written back until
 * Save; the sheet reports values through onSave and onRemove, and the caller decides when to close
 * it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CapabilityDetailSheet(
    capability: CapabilityProviderUiItem,
    onSave: (Boolean, String, String, String) -> Unit,
    onRemove: () -> Unit,
    onTestConnection: ((String, String, String) -> String?)?,
    onDismiss: () -> Unit
) {
    // Seeded from the item only on first composition, so later changes to the item do not
    // overwrite what the user has typed while the sheet stays open.
    var isEnabled by rememberSaveable { mutableStateOf(capability.isEnabled) }
    var baseUrl by rememberSaveable { mutableStateOf(capability.baseUrl) }
    var apiKey by rememberSaveable { mutableStateOf(capability.apiKey) }
    var model by rememberSaveable { mutableStateOf(capability.model) }
    // Test state uses plain remember. It starts empty each time the sheet opens and is not
    // restored after recreation.
    var testResult by remember { mutableStateOf<String?>(null) }
    var testSuccess by remember { mutableStateOf<Boolean?>(null) }

    // A swipe down or a tap outside the sheet calls onDismiss, which discards the edits.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = Color(0xFF1C1C1E)
    ) {
        // The sheet scrolls so that all three fields and the buttons stay reachable when the
        // keyboard or a small screen cuts the height.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(Spacing.xl)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(Spacing.lg)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Spacing.md)) {
                CategoryIcon(
                    icon = capability.icon,
                    color = capability.color,
                    size = 40.dp
                )
                Column(verticalArrangement = Arrangement.Top) {
                    Text(capability.displayName, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    Text(
                        stringResource(R.string.cap_providers_custom),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }

            // A blank description, including one made only of whitespace, shows no text at all.
            if (capability.description.isNotBlank()) {
                Text(
                    capability.description,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            // The switch edits only the local isEnabled. The change takes effect only through
            // Save.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(stringResource(R.string.cap_providers_use_custom), fontWeight = FontWeight.Medium)
                Switch(
                    checked = isEnabled,
                    onCheckedChange = { isEnabled = it }
                )
            }

            // Turning the switch off hides the fields but keeps their values. For example, with a
            // URL typed, switch off and Save, onSave receives (false, that URL, key, model).
            if (isEnabled) {
                OutlinedTextField(
                    value = baseUrl,
                    onValueChange = { baseUrl = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.cap_providers_base_url)) },
                    placeholder = { Text(stringResource(R.string.cap_providers_base_url_placeholder), color = MaterialTheme.colorScheme.onSurfaceVariant) },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp)
                )

                OutlinedTextField(
                    value = apiKey,
                    onValueChange = { apiKey = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.cap_providers_api_key)) },
                    placeholder = { Text(stringResource(R.string.cap_providers_api_key_placeholder), color = MaterialTheme.colorScheme.onSurfaceVariant) },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp)
                )

                OutlinedTextField(
                    value = model,
                    onValueChange = { model = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.cap_providers_model)) },
                    placeholder = { Text(stringResource(R.string.cap_providers_model_placeholder), color = MaterialTheme.colorScheme.onSurfaceVariant) },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp)
                )

                // The button appears only when a test callback exists, and the callback runs
                // directly inside onClick. A null return counts as success and shows a fixed
                // message. Any string returned is shown as the error. The button is disabled while
                // baseUrl is blank, so an entry of "   " cannot be tested.
                if (onTestConnection != null) {
                    FilledTonalButton(
                        onClick = {
                            val error = onTestConnection(baseUrl, apiKey, model)
                            testSuccess = error == null
                            testResult = error ?: "Connection successful!"
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = baseUrl.isNotBlank()
                    ) {
                        Text("Test Connection")
                    }
                }

                // After the first test, the result stays on screen, even if the fields are edited,
                // until the sheet closes.
                if (testResult != null) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                        // testSuccess is compared with true, so both false and null use the error
                        // colour and the close icon.
                        Icon(
                            if (testSuccess == true) Icons.Rounded.CheckCircle else Icons.Rounded.Close,
                            null,
                            modifier = Modifier.size(18.dp),
                            tint = if (testSuccess == true) Color(0xFF22C55E) else MaterialTheme.colorScheme.error
                        )
                        Text(
                            testResult!!,
                            style = MaterialTheme.typography.bodySmall,
                            color = if (testSuccess == true) Color(0xFF22C55E) else MaterialTheme.colorScheme.error
                        )
                    }
                }
            }

            // Save is always available and sends whatever is currently in the four fields, whether
            // or not a test was run or passed.
            Button(
                onClick = { onSave(isEnabled, baseUrl, apiKey, model) },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(stringResource(R.string.cap_providers_save))
            }

            // Shown only when the item was already enabled when the sheet opened. Flipping the
            // switch here does not show or hide it.
            if (capability.isEnabled) {
                TextButton(
                    onClick = onRemove,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(stringResource(R.string.cap_providers_remove), color = MaterialTheme.colorScheme.error)
                }
            }

            // Extra space at the bottom so the last button is not cut off by the sheet's lower
            // edge.
            Spacer(Modifier.height(Spacing.lg))
        }
    }
}

/** One capability: icon, name, and the assigned provider or "off"; tapping opens its sheet. */
@Composable
private fun CapabilityRow(capability: CapabilityProviderUiItem, onClick: () -> Unit) {
    // The test tag combines a prefix with the capability key, for example "capability:vision".
    // This gives each row a stable tag that does not depend on the displayed name.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = Spacing.lg, vertical = Spacing.md)
            .testTag("capability:${capability.capability}"),
        horizontalArrangement = Arrangement.spacedBy(Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CategoryIcon(icon = capability.icon, color = capability.color, size = 32.dp)
        Column(Modifier.weight(1f)) {
            Text(capability.displayName, style = MaterialTheme.typography.bodyLarge)
            Text(
                if (capability.isEnabled) capability.assignedProvider ?: capability.baseUrl else stringResource(R.string.settings_disabled),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // A trailing chevron that marks the row as opening further detail.
        ChevronIcon()
    }
}
