/*
 * Renders the model-switch dialog body as a column: a header with a title and close button, a
 * search field, and a scrolling list of options. The search text lives in the caller's
 * searchState, while the options shown come from the filtered list. Selection and closing are
 * passed back through the onSelect and onDismiss callbacks.
 */
package com.garlalin.agent.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garlalin.agent.android.ui.theme.AgentTokens

/**
 * filtered is fixed for each instance. Typing only updates searchState, so the caller must derive
 * a new filtered list and build a new instance for the rows to follow the query.
 */
internal class ConversationModelPickerDialogContent(
    private val searchState: MutableState<String>,
    private val filtered: List<ConversationModelOption>,
    private val onSelect: (ConversationModelOption) -> Unit,
    private val currentModelId: String,
    private val onDismiss: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(text = "Switch Model", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
                // Closing only invokes onDismiss and leaves searchState unchanged.
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.testTag("conversation-model-picker-close"),
                ) {
                    closeButtonLabel()
                }
            }

            // The field is controlled. Each keystroke writes into the shared searchState and the
            // field reads it back, so the text persists for as long as the caller keeps that
            // state.
            OutlinedTextField(
                value = searchState.value,
                onValueChange = { searchState.value = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("conversation-model-picker-search"),
                placeholder = { searchPlaceholder() },
                shape = RoundedCornerShape(AgentTokens.radiusCard),
            )

            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keys from modelKey() keep each row's identity when the filter changes.
                // LazyColumn throws on duplicate keys, so keys must be unique within filtered. An
                // empty list shows no rows.
                items(
                    count = filtered.size,
                    key = { index -> filtered[index].modelKey() },
                ) { index ->
                    ModelPickerItem(
                        option = filtered[index],
                        onSelect = onSelect,
                        currentModelId = currentModelId,
                    )
                }
            }
        }
    }
}
