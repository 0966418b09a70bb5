/*
 * Renders a detail view of one store item inside a Material 3 modal bottom sheet, with an optional
 * local review form. The caller owns all item and review data. Install, uninstall, dismissal and
 * review submission are only reported through the callbacks, and nothing here changes the item.
 * The only local state is the review draft (form open, star rating, comment), kept in remembered
 * Compose state and reset after a submit. Content stacks top to bottom in one scrolling column:
 * header, badges, description, optional features and credentials, reviews, then a single install
 * or uninstall action.
 */
package com.garlalin.agent.android.ui.store

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Extension
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garlalin.agent.android.R
import com.garlalin.agent.android.ui.CategoryIcon
import com.garlalin.agent.android.ui.Spacing

/**
 * Modal bottom sheet showing full details of a store item.
 *
 * @param detail The item to show
 * @param onInstall Called when user taps Install
 * @param onUninstall Called when user taps Uninstall
 * @param onDismiss Called when the sheet should be dismissed
 * @param reviews Reviews for this item
 * @param onSubmitReview Called when user submits a review (rating, comment)
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StoreDetailSheet(
    detail: StoreDetailUi,
    onInstall: () -> Unit,
    onUninstall: () -> Unit,
    onDismiss: () -> Unit,
    reviews: List<StoreReview> = emptyList(),
    onSubmitReview: ((rating: Int, comment: String) -> Unit)? = null,
) {
    // The draft state uses remember without keys, so it survives recomposition while the sheet
    // stays composed and is lost when the sheet leaves composition. Closing the form with the
    // header toggle keeps the draft text and stars.
    var showWriteReview by remember { mutableStateOf(false) }
    // The default rating is 5 stars, and the submit handler restores this value after each
    // submission.
    var reviewRating by remember { mutableIntStateOf(5) }
    var reviewComment by remember { mutableStateOf("") }

    // Maps the type string to an accent color shared by the header icon, the type badge text and
    // the badge's 15% alpha background. Matching is exact and case-sensitive, so "MCP" or an
    // unknown type falls through to the neutral default.
    val typeColor = when (detail.type) {
        "skill" -> Color(0xFFA855F7)
        "plugin" -> Color(0xFF6366F1)
        "tool" -> Color(0xFF06B6D4)
        "mcp" -> Color(0xFF22C55E)
        else -> Color(0xFF6B7280)
    }

    // Dismissal is forwarded to onDismiss. The container color is fixed here rather than taken
    // from the theme.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = Color(0xFF1C1C1E),
    ) {
        // Padding is applied before verticalScroll, so the xl inset stays fixed around the
        // viewport while the content scrolls inside it. Long descriptions or many reviews depend
        // on this scroll to stay reachable.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(Spacing.xl)
                .verticalScroll(rememberScrollState()),
        ) {
            // Header: icon + name + author
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Spacing.md),
            ) {
                // The glyph is always the extension icon; only its tint varies with the item type.
                CategoryIcon(Icons.Rounded.Extension, typeColor, 48.dp)

                Column {
                    Text(
                        text = detail.name,
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold,
                    )
                    // Built from raw fields, so author "demo" with version "1.2" shows as "by demo
                    // • v1.2". This line does not come from string resources.
                    Text(
                        text = "by ${detail.author} • v${detail.version}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }

            Spacer(modifier = Modifier.height(Spacing.lg))

            // Badges row
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(Spacing.md),
            ) {
                // Type badge
                Surface(
                    shape = RoundedCornerShape(4.dp),
                    color = typeColor.copy(alpha = 0.15f),
                ) {
                    // Kotlin's uppercase() is locale-invariant, so "skill" shows as "SKILL" under
                    // every device locale.
                    Text(
                        text = detail.type.uppercase(),
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Bold,
                        color = typeColor,
                    )
                }

                // Tool count badge
                if (detail.toolCount > 0) {
                    // Shown only for a positive count, so 3 renders "3 tools". A zero or negative
                    // count leaves just the type, rating and downloads in the row.
                    Surface(
                        shape = RoundedCornerShape(4.dp),
                        color = Color(0xFF3B82F6).copy(alpha = 0.15f),
                    ) {
                        Text(
                            text = "${detail.toolCount} tools",
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                            style = MaterialTheme.typography.labelSmall,
                            color = Color(0xFF3B82F6),
                        )
                    }
                }

                // Rating
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // This star has no content description, so the number beside it is what screen
                    // readers announce.
                    Icon(
                        imageVector = Icons.Rounded.Star,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = Color(0xFFEAB308),
                    )
                    // Formats the rating to one decimal place: 4.0 shows "4.0" and 3.84 shows
                    // "3.8". With no explicit Locale, the default locale picks the decimal
                    // separator, so some locales show "3,8".
                    Text(
                        text = String.format("%.1f", detail.rating),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }

                // The download count is printed as stored, with no grouping or abbreviation.
                Text(
                    text = "${detail.downloads} downloads",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            Spacer(modifier = Modifier.height(Spacing.lg))
            // Separates the summary (header and badges) from the long-form text below.
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            Spacer(modifier = Modifier.height(Spacing.lg))

            // Description
            Text(
                text = detail.description,
                style = MaterialTheme.typography.bodyMedium,
            )

            // Features (if present)
            if (detail.features.isNotEmpty()) {
                // Each optional section adds its own top spacer inside its if, so an empty list
                // leaves no stray gap.
                Spacer(modifier = Modifier.height(Spacing.lg))
                Text(
                    text = stringResource(R.string.store_features),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(modifier = Modifier.height(Spacing.sm))
                // Shows one bullet line per entry, in list order, with the text verbatim.
                detail.features.forEach { feature ->
                    Text(
                        text = "• $feature",
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(vertical = 2.dp),
                    )
                }
            }

            // Required credentials (if present)
            if (detail.requiredCredentials.isNotEmpty()) {
                Spacer(modifier = Modifier.height(Spacing.lg))
                Text(
                    text = stringResource(R.string.store_required_credentials),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(modifier = Modifier.height(Spacing.sm))
                // Credential entries use an accent color so they stand apart from features. The
                // section only lists them and asks for no input.
                detail.requiredCredentials.forEach { cred ->
                    Text(
                        text = "• $cred",
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(vertical = 2.dp),
                        color = Color(0xFFF97316),
                    )
                }
            }

            // Reviews section
            if (reviews.isNotEmpty() || onSubmitReview != null) {
                // The whole section is hidden when there are no reviews and no submit callback.
                // With a callback but no reviews, only the header and the write toggle appear.
                Spacer(modifier = Modifier.height(Spacing.lg))

                // Reviews header + write review toggle
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = stringResource(R.string.store_reviews),
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                    if (onSubmitReview != null) {
                        // Flips the form open or closed. The label shows the done text while the
                        // form is open and the write-review text while it is closed. Closing it
                        // this way neither submits nor clears the draft.
                        TextButton(onClick = { showWriteReview = !showWriteReview }) {
                            Text(
                                text = if (showWriteReview) stringResource(R.string.action_done)
                                       else stringResource(R.string.store_write_review),
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }

                // Write review form
                if (showWriteReview && onSubmitReview != null) {
                    // The null check is repeated here so onSubmitReview is smart-cast to non-null
                    // inside the submit lambda. A function parameter is a val, so the cast still
                    // holds inside the lambda.
                    Spacer(modifier = Modifier.height(Spacing.sm))
                    // Star selector
                    Row(
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // index runs from 0 to 4, so star runs from 1 to 5. Tapping a star sets
                        // the rating to its number and tints every star up to it; tapping the
                        // third gives rating 3 with three lit stars.
                        repeat(5) { index ->
                            val star = index + 1
                            // Each selector star carries a "Star n" description so screen readers
                            // can tell the five targets apart.
                            Icon(
                                imageVector = Icons.Rounded.Star,
                                contentDescription = "Star $star",
                                modifier = Modifier
                                    .size(28.dp)
                                    .clickable { reviewRating = star },
                                tint = if (star <= reviewRating) Color(0xFFEAB308) else Color(0xFF3C3C3E),
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(Spacing.sm))
                    // A comment input of at least two lines. Every keystroke writes back to
                    // reviewComment, which also decides whether the submit button is enabled.
                    OutlinedTextField(
                        value = reviewComment,
                        onValueChange = { reviewComment = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text(stringResource(R.string.store_review_placeholder)) },
                        minLines = 2,
                        shape = RoundedCornerShape(12.dp),
                    )
                    Spacer(modifier = Modifier.height(Spacing.sm))
                    // The button is enabled only when the comment has a non-whitespace character,
                    // so "   " cannot be submitted. The comment is passed untrimmed. After the
                    // callback the form closes and the draft resets to empty text and 5 stars.
                    FilledTonalButton(
                        onClick = {
                            onSubmitReview(reviewRating, reviewComment)
                            showWriteReview = false
                            reviewComment = ""
                            reviewRating = 5
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = reviewComment.isNotBlank(),
                    ) {
                        Text(stringResource(R.string.action_submit))
                    }
                }

                // Review cards
                reviews.forEach { review ->
                    Spacer(modifier = Modifier.height(Spacing.sm))
                    // One card per review in the given order, each preceded by a small spacer. The
                    // list is neither sorted nor paged here.
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        color = Color(0xFF2C2C2E),
                    ) {
                        Column(modifier = Modifier.padding(Spacing.md)) {
                            // The author sits at the start of the row and the date at the end. The
                            // date string is shown exactly as supplied.
                            Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                                Text(
                                    text = review.author,
                                    style = MaterialTheme.typography.labelSmall,
                                    fontWeight = FontWeight.SemiBold,
                                )
                                Text(
                                    text = review.date,
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                            Row(modifier = Modifier.padding(vertical = 4.dp)) {
                                // Five fixed stars, with the first review.rating of them lit:
                                // rating 4 lights indices 0 to 3. A rating of 5 or more lights all
                                // five, and 0 or below lights none.
                                repeat(5) { index ->
                                    Icon(
                                        imageVector = Icons.Rounded.Star,
                                        contentDescription = null,
                                        modifier = Modifier.size(12.dp),
                                        tint = if (index < review.rating) Color(0xFFEAB308) else Color(0xFF3C3C3E),
                                    )
                                }
                            }
                            // The comment is shown in full with no truncation.
                            Text(
                                text = review.comment,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }

            // An extra gap sets the action button apart from the review list.
            Spacer(modifier = Modifier.height(Spacing.xl))

            // Install or Uninstall button
            if (detail.isInstalled) {
                // Exactly one action is shown, chosen by isInstalled. Installed items get a
                // low-emphasis text button in the error color for uninstalling; all others get a
                // filled install button.
                TextButton(
                    onClick = onUninstall,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        text = stringResource(R.string.store_uninstall),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            } else {
                Button(
                    onClick = onInstall,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(text = stringResource(R.string.store_install))
                }
            }

            // A trailing spacer keeps the action button clear of the sheet's bottom edge when
            // scrolled to the end.
            Spacer(modifier = Modifier.height(Spacing.lg))
        }
    }
}
