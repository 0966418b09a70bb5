/*
 * Shows one full-width text button in the theme's error color inside a lazy list item. Tapping it
 * only sets the shared showResetConfirm state to true, so any confirmation step and the reset
 * itself depend on code that observes that state.
 */
package com.garlalin.agent.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.garlalin.agent.android.R

@Composable
private fun LazyItemScope.ResetConfirmItem(
    showResetConfirm: MutableState<Boolean>,
) {
    TextButton(
        onClick = { showResetConfirm.value = true },
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
    ) {
        Text(stringResource(R.string.evolution_reset))
    }
}
