/*
 * Shared visual building blocks for the Compose UI, drawing colors, radii and spacing from Theme,
 * AgentTokens, Radius and Spacing. Modifier extensions stack shadow, background and border in a
 * fixed order, and the composables build on them: ShimmerRow draws inside cardStyle, SettingsRow
 * uses CategoryIcon, and SettingsGroup hosts such rows in one bordered card. Each animated widget
 * owns its own infinite transition, and HelpButton keeps its own open flag, so no state is shared
 * between calls. toolCategoryInfo maps a tool name to a ToolCategoryInfo built from a Theme color
 * and an icon name string, and any unknown name gets the same color and icon as "extensions".
 */
package com.garlalin.agent.android.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.garlalin.agent.android.ui.theme.AgentTokens

// ── Card Styles ───────────────────────────────────────────────────────────────

/**
 * Standard card — soft shadow, card radius, subtle border.
 */
fun Modifier.cardStyle(): Modifier =
  this
    .shadow(
      elevation = 4.dp,
      shape = RoundedCornerShape(Radius.card),
      ambientColor = Color.Black.copy(alpha = 0.12f),
      spotColor = Color.Black.copy(alpha = 0.08f),
    )
    .background(Theme.surfaceElevated, RoundedCornerShape(Radius.card))
    .border(0.5.dp, Theme.borderSubtle, RoundedCornerShape(Radius.card))

/**
 * Accent card — card with accent-tinted shadow and border.
 */
fun Modifier.accentCardStyle(accentColor: Color = AgentTokens.accentStart): Modifier =
  this
    .shadow(
      elevation = 8.dp,
      shape = RoundedCornerShape(Radius.card),
      ambientColor = accentColor.copy(alpha = 0.08f),
      spotColor = accentColor.copy(alpha = 0.04f),
    )
    .background(Theme.surfaceElevated, RoundedCornerShape(Radius.card))
    .border(0.5.dp, accentColor.copy(alpha = 0.15f), RoundedCornerShape(Radius.card))

/**
 * Glass effect — translucent white fill and border for overlays/headers.
 */
fun Modifier.glassStyle(): Modifier =
  this
    .background(Color.White.copy(alpha = 0.06f), RoundedCornerShape(Radius.md))
    .border(0.5.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(Radius.md))

/**
 * Accent gradient pill background with button padding.
 */
fun Modifier.gradientButton(): Modifier =
  this
    .background(Theme.accentGradient, RoundedCornerShape(50))
    .padding(horizontal = Spacing.xl, vertical = Spacing.md)

/**
 * A 1dp horizontal rule whose four gradient stops sit at 0, 1/3, 2/3 and 1 of the width, so the
 * line fades in from transparent, runs through both accent colors at 30% alpha, and fades out
 * again.
 */
@Composable
fun GradientAccentDivider(modifier: Modifier = Modifier) {
  Box(
    modifier =
      modifier
        .fillMaxWidth()
        .height(1.dp)
        .background(
          Brush.horizontalGradient(
            colors =
              listOf(
                Color.Transparent,
                AgentTokens.accentStart.copy(alpha = 0.3f),
                AgentTokens.accentEnd.copy(alpha = 0.3f),
                Color.Transparent,
              )
          )
        ),
  )
}

// ── Category Icon ─────────────────────────────────────────────────────────────

@Composable
fun CategoryIcon(icon: ImageVector, color: Color, size: Dp = 32.dp) {
  // The corner radius grows with the tile, so the rounding looks the same at every size: the
  // default 32dp gives 8dp corners and SettingsRow's 28dp gives 7dp.
  Box(
    modifier =
      Modifier.size(size)
        .background(color.copy(alpha = 0.12f), RoundedCornerShape(size * 0.25f)),
    contentAlignment = Alignment.Center,
  ) {
    // The glyph fills 45% of the tile, for example 14.4dp in a 32dp tile, and takes the
    // full-strength color while the tile behind it uses the same color at 12% alpha.
    Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(size * 0.45f), tint = color)
  }
}

// ── Pulsing Dot ───────────────────────────────────────────────────────────────

@Composable
fun PulsingDot(color: Color, modifier: Modifier = Modifier) {
  // Both values below hang off this one transition and use the same 1000ms reversing spec, so they
  // stay in lockstep: the dot is largest exactly when it is faintest.
  val infiniteTransition = rememberInfiniteTransition(label = "pulse")
  // Goes 1 to 1.3 and back, giving a two-second full cycle.
  val scale by
    infiniteTransition.animateFloat(
      initialValue = 1f,
      targetValue = 1.3f,
      animationSpec = infiniteRepeatable(animation = tween(1000), repeatMode = RepeatMode.Reverse),
      label = "pulse-scale",
    )
  // Applied by copying the caller's color, so any alpha the caller passed in is replaced rather
  // than multiplied.
  val alpha by
    infiniteTransition.animateFloat(
      initialValue = 1f,
      targetValue = 0.6f,
      animationSpec = infiniteRepeatable(animation = tween(1000), repeatMode = RepeatMode.Reverse),
      label = "pulse-alpha",
    )
  // scale runs after size and before clip, so layout always reserves 8dp while the drawn circle
  // grows to about 10.4dp. The clip and background are scaled together with the dot.
  Box(
    modifier =
      modifier
        .size(8.dp)
        .scale(scale)
        .clip(CircleShape)
        .background(color.copy(alpha = alpha)),
  )
}

// ── Typing Indicator ──────────────────────────────────────────────────────────

@Composable
fun TypingIndicator(modifier: Modifier = Modifier) {
  // One linear 900ms sweep from 0 to 3 restarts from 0, so phase.toInt() is 0, 1 and 2 for about
  // 300ms each, and only the very end of a sweep reaches 3, where no dot is raised.
  val infiniteTransition = rememberInfiniteTransition(label = "typing")
  val phase by
    infiniteTransition.animateFloat(
      initialValue = 0f,
      targetValue = 3f,
      animationSpec = infiniteRepeatable(animation = tween(900, easing = LinearEasing), repeatMode = RepeatMode.Restart),
      label = "typing-phase",
    )
  // Top alignment keeps a dot that loses its top padding visibly higher than its neighbours.
  Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
    // The loop must keep a fixed count of three. Each pass calls animateFloatAsState, and Compose
    // keys that remembered animation to its position in call order.
    for (i in 0 until 3) {
      // Springs toward -4 for the dot whose turn it is and toward 0 otherwise. Its only use is the
      // sign test below, so the dot switches between two paddings instead of moving by pixels.
      val offset by
        animateFloatAsState(
          targetValue = if (phase.toInt() == i) -4f else 0f,
          label = "dot-$i",
        )
      // The padding sits inside the fixed 7dp size. The 4dp top padding therefore shrinks the
      // clipped, painted area from the top rather than moving the box down.
      Box(
        modifier =
          Modifier.size(7.dp)
            .padding(top = if (offset < 0f) 0.dp else 4.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.onSurfaceVariant),
      )
    }
  }
}

// ── Gradient Text ─────────────────────────────────────────────────────────────

/**
 * Renders text with a gradient brush: the text is drawn first, then the gradient
 * is painted over it with SrcAtop so it only covers the glyphs.
 */
@Composable
fun GradientText(
  text: String,
  modifier: Modifier = Modifier,
  gradient: Brush = Theme.accentGradient,
  style: TextStyle = MaterialTheme.typography.bodyLarge,
) {
  // Keyed on gradient, so the same lambda is reused across recompositions and a new one is made
  // only when a different brush is passed.
  val drawWithGradient =
    remember<ContentDrawScope.() -> Unit>(gradient) {
      {
        // The glyphs must be in the layer before the rectangle is drawn. SrcAtop keeps destination
        // alpha, so it can only tint pixels that already exist.
        drawContent()
        // The rectangle covers the whole text bounds, but SrcAtop keeps only the parts over glyphs
        // and leaves the rest transparent.
        drawRect(brush = gradient, blendMode = BlendMode.SrcAtop)
      }
    }
  // Offscreen compositing gives the text its own layer. Without it, SrcAtop would blend against
  // whatever is already drawn underneath, and the gradient would paint over the background too.
  Text(
    text = text,
    modifier = modifier.graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }.drawWithContent(drawWithGradient),
    style = style,
  )
}

// ── Contextual Help Button ────────────────────────────────────────────────────

/**
 * A small "?" icon that opens a dialog with contextual help.
 */
@Composable
fun HelpButton(text: String, modifier: Modifier = Modifier) {
  // Held in remember, so each HelpButton instance has its own flag that survives recomposition,
  // but not a configuration change.
  var showHelp by remember { mutableStateOf(false) }
  // The 24dp button is smaller than IconButton's usual touch size, and the 14dp icon inside keeps
  // it visually light next to labels.
  IconButton(onClick = { showHelp = true }, modifier = modifier.size(24.dp)) {
    Icon(
      Icons.Outlined.HelpOutline,
      contentDescription = "Help",
      modifier = Modifier.size(14.dp),
      tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
    )
  }
  // Tapping outside the dialog, pressing back and pressing the button all clear the flag, and
  // clearing it removes the dialog from composition.
  if (showHelp) {
    AlertDialog(
      onDismissRequest = { showHelp = false },
      confirmButton = { TextButton(onClick = { showHelp = false }) { Text("Got it") } },
      text = { Text(text, style = MaterialTheme.typography.bodyMedium) },
    )
  }
}

// ── Shimmer Loading Placeholder ───────────────────────────────────────────────

/**
 * Shimmer loading placeholder with animated skeleton lines.
 */
@Composable
fun ShimmerRow(lines: Int = 2, modifier: Modifier = Modifier) {
  // The transition is read only in the draw lambdas below. Every line shares one offsetX, so the
  // highlight band moves across all lines together.
  val infiniteTransition = rememberInfiniteTransition(label = "shimmer")
  // These are drawing units (pixels), not dp. At -200 the 200-wide band covers x = -200..0, just
  // off the left edge, and at 300 it covers 300..500. The default repeat mode restarts, so the
  // band jumps back and sweeps left to right again every 1.5s.
  val offsetX by
    infiniteTransition.animateFloat(
      initialValue = -200f,
      targetValue = 300f,
      animationSpec = infiniteRepeatable(animation = tween(1500, easing = LinearEasing)),
      label = "shimmer-offset",
    )
  // Padding comes after cardStyle, so Spacing.lg is an inner margin between the card edge and the
  // skeleton lines.
  Column(
    modifier = modifier.fillMaxWidth().cardStyle().padding(Spacing.lg),
    verticalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    // With lines = 1 the only line is the last one, so it is drawn at half width. Zero or negative
    // values draw an empty padded card.
    for (i in 0 until lines) {
      // The last line is half width, suggesting a paragraph that ends short.
      Box(
        modifier =
          Modifier.fillMaxWidth(if (i == lines - 1) 0.5f else 1f)
            .height(14.dp)
            .background(Color.Gray.copy(alpha = 0.15f), RoundedCornerShape(Radius.xs))
            // The offset is read in the draw phase, so the animation does not recompose.
            .drawWithContent {
              // The grey bar is drawn first, so the translucent white band lightens it instead of
              // being hidden under it.
              drawContent()
              // linearGradient clamps by default, and the end colors are transparent, so
              // everything outside the band stays untouched.
              drawRect(
                brush = Brush.linearGradient(
                  colors = listOf(Color.Transparent, Color.White.copy(alpha = 0.12f), Color.Transparent),
                  start = Offset(offsetX, 0f),
                  end = Offset(offsetX + 200f, 0f),
                )
              )
            }
      )
    }
  }
}

// ── Section Header (grouped settings style) ───────────────────────────────────

@Composable
fun SectionHeader(title: String, icon: ImageVector? = null, color: Color = MaterialTheme.colorScheme.primary, modifier: Modifier = Modifier) {
  // Extra top padding (xl against sm at the bottom) separates a section from the group above it
  // and keeps the header close to its own rows.
  Row(
    modifier = modifier.padding(start = Spacing.lg, top = Spacing.xl, end = Spacing.lg, bottom = Spacing.sm),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
  ) {
    // With no icon the Row has one child, so spacedBy adds no gap before the title.
    if (icon != null) Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = color)
    // uppercase() in Kotlin uses invariant locale rules, so the label is the same on every device
    // language. Letter spacing is widened 20% over labelMedium's.
    Text(
      title.uppercase(),
      style = MaterialTheme.typography.labelMedium,
      color = color,
      fontWeight = FontWeight.SemiBold,
      letterSpacing = MaterialTheme.typography.labelMedium.letterSpacing * 1.2f,
    )
  }
}

// ── Settings Row (grouped rows) ───────────────────────────────────────────────

@Composable
fun SettingsRow(
  icon: ImageVector,
  color: Color,
  title: String,
  subtitle: String? = null,
  modifier: Modifier = Modifier,
  onClick: (() -> Unit)? = null,
  trailing: @Composable (() -> Unit)? = null,
) {
  // clickable is added only when onClick is non-null, so plain rows get no ripple or click
  // semantics. It comes before padding, so the whole padded row is the touch target.
  Row(
    modifier =
      modifier
        .fillMaxWidth()
        .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
        .padding(horizontal = Spacing.lg, vertical = Spacing.md),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(Spacing.md),
  ) {
    // 28dp gives 7dp corners and a 12.6dp glyph in CategoryIcon.
    CategoryIcon(icon = icon, color = color, size = 28.dp)
    // weight(1f) gives the text column all width left after the icon and the trailing slot, which
    // pushes trailing content to the end edge.
    Column(modifier = Modifier.weight(1f)) {
      Text(title, style = MaterialTheme.typography.bodyLarge)
      // When subtitle is null the column holds only the title, and CenterVertically then centers
      // that single line against the icon.
      if (subtitle != null)
        Text(
          subtitle,
          style = MaterialTheme.typography.bodySmall,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    // The trailing slot is measured at its own size, so a wide trailing composable takes width
    // away from the title column.
    if (trailing != null) trailing()
  }
}

/**
 * Wraps a group of rows in one rounded, shadowed card, like cardStyle but with its own shadow
 * values and AgentTokens colors.
 */
@Composable
fun SettingsGroup(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
  // Padding is applied before shadow, background and border, so the horizontal Spacing.lg acts as
  // an outer margin and the card itself is inset from the screen edges.
  Column(
    modifier =
      modifier.fillMaxWidth()
        .padding(horizontal = Spacing.lg)
        .shadow(elevation = 2.dp, shape = RoundedCornerShape(Radius.card), ambientColor = Color.Black.copy(alpha = 0.15f))
        .background(AgentTokens.surfaceElevated, RoundedCornerShape(Radius.card))
        .border(0.5.dp, AgentTokens.borderSubtle, RoundedCornerShape(Radius.card)),
  ) {
    // Children are stacked vertically with no spacing or dividers added, so any separators between
    // rows must come from the content itself.
    content()
  }
}

// ── Tool Category Data ────────────────────────────────────────────────────────

fun toolCategoryInfo(toolName: String): ToolCategoryInfo =
  when (toolName) {
    "self_config" -> ToolCategoryInfo(Theme.toolAI, "gearshape.fill")
    "shortcuts" -> ToolCategoryInfo(Theme.toolSystem, "command")
    "knowledge_base" -> ToolCategoryInfo(Theme.toolAI, "book.fill")
    "phone_call" -> ToolCategoryInfo(Theme.toolComms, "phone.fill")
    "extensions" -> ToolCategoryInfo(Theme.toolAI, "puzzlepiece.extension.fill")
    "app_launcher" -> ToolCategoryInfo(Theme.toolSystem, "apps.iphone")
    "clipboard" -> ToolCategoryInfo(Theme.toolFiles, "doc.on.clipboard.fill")
    "device_info" -> ToolCategoryInfo(Theme.toolSystem, "iphone")
    "audio_record" -> ToolCategoryInfo(Theme.toolMedia, "waveform")
    "camera" -> ToolCategoryInfo(Theme.toolMedia, "camera.fill")
    "health" -> ToolCategoryInfo(Theme.toolSystem, "heart.fill")
    "cloud_files" -> ToolCategoryInfo(Theme.toolFiles, "icloud.fill")
    "calculator" -> ToolCategoryInfo(Theme.toolSystem, "plus.forwardslash.minus")
    "memory" -> ToolCategoryInfo(Theme.toolAI, "brain")
    "web_fetch" -> ToolCategoryInfo(Theme.toolWeb, "globe")
    "send_message" -> ToolCategoryInfo(Theme.toolComms, "message.fill")
    "contacts" -> ToolCategoryInfo(Theme.toolComms, "person.2.fill")
    "create_tool" -> ToolCategoryInfo(Theme.toolAI, "hammer.fill")
    "barcode" -> ToolCategoryInfo(Theme.toolMedia, "barcode")
    "date_time" -> ToolCategoryInfo(Theme.toolSystem, "clock")
    "calendar" -> ToolCategoryInfo(Theme.toolPIM, "calendar")
    "password_generator" -> ToolCategoryInfo(Theme.toolSystem, "key.fill")
    "timer_alarm" -> ToolCategoryInfo(Theme.toolPIM, "alarm.fill")
    "pdf" -> ToolCategoryInfo(Theme.toolFiles, "doc.richtext")
    "tts" -> ToolCategoryInfo(Theme.toolMedia, "speaker.wave.2.fill")
    "url" -> ToolCategoryInfo(Theme.toolWeb, "link")
    "zip" -> ToolCategoryInfo(Theme.toolFiles, "doc.zipper")
    "maps" -> ToolCategoryInfo(Theme.toolPIM, "map.fill")
    "email" -> ToolCategoryInfo(Theme.toolComms, "envelope.fill")
    "music" -> ToolCategoryInfo(Theme.toolMedia, "music.note")
    "notes" -> ToolCategoryInfo(Theme.toolPIM, "note.text")
    "share" -> ToolCategoryInfo(Theme.toolSystem, "square.and.arrow.up")
    "notification" -> ToolCategoryInfo(Theme.toolComms, "bell.fill")
    "haptics" -> ToolCategoryInfo(Theme.toolSystem, "hand.tap.fill")
    "sessions_list" -> ToolCategoryInfo(Theme.toolAgent, "rectangle.stack.fill")
    "sessions_send" -> ToolCategoryInfo(Theme.toolAgent, "paperplane.fill")
    "image_analysis" -> ToolCategoryInfo(Theme.toolMedia, "eye.fill")
    "web_search" -> ToolCategoryInfo(Theme.toolWeb, "magnifyingglass")
    "reminders" -> ToolCategoryInfo(Theme.toolPIM, "checklist")
    "store_search" -> ToolCategoryInfo(Theme.toolAI, "storefront.fill")
    "weather" -> ToolCategoryInfo(Theme.toolPIM, "cloud.sun.fill")
    "schedule_task" -> ToolCategoryInfo(Theme.toolPIM, "clock.fill")
    "text_transform" -> ToolCategoryInfo(Theme.toolSystem, "textformat")
    "render_ui" -> ToolCategoryInfo(Theme.toolAI, "rectangle.on.rectangle")
    "file_manager" -> ToolCategoryInfo(Theme.toolFiles, "folder.fill")
    "sessions_history" -> ToolCategoryInfo(Theme.toolAgent, "clock.arrow.circlepath")
    "location" -> ToolCategoryInfo(Theme.toolPIM, "location.fill")
    "sessions_spawn" -> ToolCategoryInfo(Theme.toolAgent, "person.2.circle.fill")
    else -> ToolCategoryInfo(Theme.toolAI, "puzzlepiece.extension.fill")
  }
