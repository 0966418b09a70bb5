/*
 * Shows a fixed list of interface languages on a black, full-screen settings page and lets the
 * user pick one. The view holds no state of its own. The caller passes in the current code and
 * receives the chosen code through onSelectLanguage. The check mark moves only once the caller
 * recomposes with the new code. LanguageSettingsView builds the scaffold, note and list, while
 * LanguageRow draws each entry with its native and English names.
 */
package com.garlalin.agent.android.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garlalin.agent.android.ui.Spacing

/**
 * The list order here is the display order of the rows. Codes are matched against
 * currentLanguageCode by exact string equality, so a value such as "en-US" or "EN" matches no row
 * and leaves nothing checked. A duplicated code would check every row that carries it.
 */
val supportedLanguages: List<LanguageOption> = listOf(
    LanguageOption(
        code = "en",
        nativeName = "English",
        englishName = "English",
    ),
    LanguageOption(
        code = "ru",
        nativeName = "Русский",
        englishName = "Russian",
    ),
    LanguageOption(
        code = "zh",
        nativeName = "中文",
        englishName = "Chinese",
    ),
    LanguageOption(
        code = "es",
        nativeName = "Español",
        englishName = "Spanish",
    ),
    LanguageOption(
        code = "ar",
        nativeName = "العربية",
        englishName = "Arabic",
    ),
    LanguageOption(
        code = "hi",
        nativeName = "हिन्दी",
        englishName = "Hindi",
    ),
    LanguageOption(
        code = "pt",
        nativeName = "Português",
        englishName = "Portuguese",
    ),
    LanguageOption(
        code = "ja",
        nativeName = "日本語",
        englishName = "Japanese",
    ),
    LanguageOption(
        code = "ko",
        nativeName = "한국어",
        englishName = "Korean",
    ),
    LanguageOption(
        code = "fr",
        nativeName = "Français",
        englishName = "French",
    ),
    LanguageOption(
        code = "de",
        nativeName = "Deutsch",
        englishName = "German",
    ),
)

/**
 * Tapping a row calls onSelectLanguage with that row's code even when it is already selected, so
 * the caller receives repeat selections too. The back button does nothing but call onBack.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LanguageSettingsView(
    currentLanguageCode: String,
    onSelectLanguage: (String) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both the scaffold and the top bar are given a black container, so the bar and the body share
    // one background color.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Language") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(imageVector = Icons.Rounded.ArrowBack, contentDescription = "Back")
                    }
                },
                colors =
                    TopAppBarDefaults.topAppBarColors(
                        containerColor = Color.Black,
                    ),
            )
        },
        containerColor = Color.Black,
    ) { padding ->
        LazyColumn(modifier = modifier.fillMaxSize().padding(padding)) {
            // The explanatory note is the first list item rather than a fixed header, so it
            // scrolls away together with the rows.
            item {
                Column(modifier = Modifier.padding(horizontal = Spacing.lg, vertical = Spacing.md)) {
                    Text(
                        text =
                            "Sets the app interface language. Cosmos output may still vary by task, " +
                                "editor integration, and provider behavior.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            // Rows are given no key, so the list tracks them by position. The selected flag is
            // recomputed for each row on every recomposition.
            items(supportedLanguages) { lang ->
                LanguageRow(
                    nativeName = lang.nativeName,
                    englishName = lang.englishName,
                    isSelected = lang.code == currentLanguageCode,
                    onClick = { onSelectLanguage(lang.code) },
                )
            }
        }
    }
}

/**
 * Only displays the row and forwards taps; it never changes any selection itself.
 */
@Composable
private fun LanguageRow(
    nativeName: String,
    englishName: String,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    // Because clickable comes before padding, the tap area covers the padded margins as well as
    // the text.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clickable { onClick() }
                .padding(horizontal = Spacing.lg, vertical = Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Column {
            Text(nativeName, fontWeight = FontWeight.Medium)
            Text(
                englishName,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The check icon is left out entirely when the row is not selected, and SpaceBetween keeps
        // the names at the start either way.
        if (isSelected) {
            // The content description lets accessibility services announce which row is selected.
            // The tint is a fixed color rather than a theme color.
            Icon(
                imageVector = Icons.Rounded.Check,
                contentDescription = "Selected",
                modifier = Modifier.size(20.dp),
                tint = Color(0xFF3B82F6),
            )
        }
    }
}
