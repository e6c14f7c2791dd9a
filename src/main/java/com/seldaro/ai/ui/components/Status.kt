/*
 * Composables that show status in the app's theme. `tone()` maps an `AiStatus` to a `StatusTone`,
 * whose `bg`, `border` and `fg` colours style `StatusPill`, `ErrorBanner` and `StatusDot`.
 * `MetricStat` shows its optional delta through `StatusPill`, while `TintedPill` makes its fill
 * and border from a raw colour by lowering its alpha. The pulsing dots and the skeleton loader
 * each fade their alpha back and forth with an infinite transition, and `LoadingState` shows
 * either a spinner or skeleton bars. The only thing these functions share is what they read from
 * `AiTheme`.
 */
package com.seldaro.ai.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.ui.theme.StatusTone

@Composable
fun AiStatus.tone(): StatusTone = when (this) {
    AiStatus.Success -> AiTheme.colors.success
    AiStatus.Warning -> AiTheme.colors.warning
    AiStatus.Danger  -> AiTheme.colors.danger
    AiStatus.Info    -> AiTheme.colors.info
    AiStatus.Neutral -> AiTheme.colors.neutral
}

// ── StatusPill — rounded semantic pill with optional leading icon and pulse dot ──

@Composable
fun StatusPill(
    text: String,
    status: AiStatus,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    pulse: Boolean = false,
) {
    // The tone's `bg` fills the pill, `border` outlines it, and `fg` colours both the leading
    // glyph and the text.
    val tone = status.tone()
    // The clip comes before the background so the fill follows the pill shape, and the padding
    // comes last so the content sits inside the border.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(AiRadius.pill))
            .background(tone.bg)
            .border(AiRadius.hairline, tone.border, RoundedCornerShape(AiRadius.pill))
            .padding(horizontal = AiSpacing.sm, vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When `pulse` is true, the pulsing dot takes the leading slot and any `icon` passed in is
        // not drawn.
        if (pulse) {
            PulsingDot(tone)
        } else if (icon != null) {
            // The icon has no content description, so the text alone carries the meaning.
            Icon(icon, null, modifier = Modifier.size(11.dp), tint = tone.fg)
        }
        Text(text, color = tone.fg, style = AiTheme.type.caption, maxLines = 1)
    }
}

/**
 * Generic colour-tinted pill — accepts any `Color` directly.
 */
@Composable
fun TintedPill(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // Fill and border come from `color` at 12% and 24% alpha, while the text uses the colour at
    // full strength, so any colour gets the same light-tint look as the themed pills.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(AiRadius.pill))
            .background(color.copy(alpha = 0.12f))
            .border(AiRadius.hairline, color.copy(alpha = 0.24f), RoundedCornerShape(AiRadius.pill))
            .padding(horizontal = AiSpacing.sm, vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, color = color, style = AiTheme.type.caption, maxLines = 1)
    }
}

@Composable
private fun PulsingDot(tone: StatusTone) {
    // Alpha goes from 0.4 to 1 in 900 ms and then back in reverse, so one full pulse takes 1.8 s
    // and the dot never fully disappears.
    val infinite = rememberInfiniteTransition()
    val alpha by infinite.animateFloat(
        initialValue = 0.4f, targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(900, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
    )
    // The fade is applied before the clip and background, so the whole 6 dp circle dims and
    // brightens together.
    Box(
        modifier = Modifier
            .size(6.dp)
            .alpha(alpha)
            .clip(CircleShape)
            .background(tone.fg),
    )
}

// ── MetricStat — big value + caption + optional delta + leading icon ──

@Composable
fun MetricStat(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    delta: String? = null,
    deltaStatus: AiStatus = AiStatus.Neutral,
) {
    val colors = AiTheme.colors
    Column(modifier, verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (icon != null) {
                Icon(icon, null, modifier = Modifier.size(13.dp), tint = colors.textTertiary)
            }
            Text(label, color = colors.textSecondary, style = AiTheme.type.caption, maxLines = 1)
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Copies the display style but swaps in the numeric font family, so the value keeps
            // the display size while using the numeric face.
            Text(
                value,
                color = colors.textPrimary,
                style = AiTheme.type.display.copy(fontFamily = AiTheme.type.numeric.fontFamily),
                maxLines = 1,
            )
            // The delta pill's colour comes from `deltaStatus`, which defaults to Neutral, so a
            // delta shows in neutral colours unless the caller sets a status.
            if (delta != null) {
                StatusPill(text = delta, status = deltaStatus)
            }
        }
    }
}

// ── ErrorBanner — semantic alert strip with optional retry + dismiss ──

@Composable
fun ErrorBanner(
    message: String,
    modifier: Modifier = Modifier,
    onRetry: (() -> Unit)? = null,
    onDismiss: (() -> Unit)? = null,
    status: AiStatus = AiStatus.Danger,
) {
    val tone = status.tone()
    // `fillMaxWidth` is added after the caller's modifier, so the banner always tries to fill the
    // width it is given.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(AiRadius.md),
        color = tone.bg,
        border = BorderStroke(AiRadius.hairline, tone.border),
    ) {
        Row(
            modifier = Modifier.padding(
                horizontal = AiSpacing.md, vertical = AiSpacing.sm,
            ),
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The glyph is always the error outline icon; a non-Danger status changes only its
            // tint.
            Icon(
                Icons.Default.ErrorOutline, null,
                modifier = Modifier.size(15.dp), tint = tone.fg,
            )
            // `weight(1f)` gives the message all leftover width, pushing Retry and Dismiss to the
            // trailing edge. No `maxLines` is set, so a long message wraps and the banner grows
            // taller.
            Text(
                message, color = AiTheme.colors.textPrimary,
                style = AiTheme.type.body, modifier = Modifier.weight(1f),
            )
            // Each action appears only when its callback is given, so a banner with neither
            // callback has no actions.
            if (onRetry != null) {
                GhostButton("Retry", onClick = onRetry, size = AiButtonSize.Compact)
            }
            if (onDismiss != null) {
                IconButton(onClick = onDismiss) {
                    // Unlike the other icons, this one has a content description, so screen
                    // readers can announce the button. No tint is passed, so it uses the default
                    // `Icon` tint.
                    Icon(Icons.Default.Close, "Dismiss", modifier = Modifier.size(13.dp))
                }
            }
        }
    }
}

// ── LoadingState — accent spinner + optional caption, or 3-row skeleton ──

@Composable
fun LoadingState(
    modifier: Modifier = Modifier,
    label: String? = null,
    skeleton: Boolean = false,
) {
    val colors = AiTheme.colors
    if (skeleton) {
        // The skeleton pulse runs between 0.35 and 0.7 alpha with 700 ms per leg, so it is dimmer
        // and quicker than the status dots.
        val infinite = rememberInfiniteTransition()
        val alpha by infinite.animateFloat(
            initialValue = 0.35f, targetValue = 0.7f,
            animationSpec = infiniteRepeatable(
                animation = tween(700, easing = LinearEasing),
                repeatMode = RepeatMode.Reverse,
            ),
        )
        Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            // Three bars at 90%, 70% and 80% of the column width. The uneven widths make them look
            // like lines of text, and all three share one alpha so they pulse in step.
            for (frac in listOf(0.9f, 0.7f, 0.8f)) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth(frac)
                        .height(12.dp)
                        .alpha(alpha)
                        .clip(RoundedCornerShape(AiRadius.xs))
                        .background(colors.panelAlt),
                )
            }
        }
    } else {
        // In spinner mode the column is centred and padded by `AiSpacing.xl`; the caption appears
        // only when a label is given.
        Column(
            modifier.fillMaxWidth().padding(AiSpacing.xl),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = colors.accent,
                strokeWidth = 2.dp,
            )
            if (label != null) {
                Text(label, color = colors.textSecondary, style = AiTheme.type.caption)
            }
        }
    }
}

// ── StatusDot — small coloured dot optionally pulsing ──

@Composable
fun StatusDot(
    status: AiStatus,
    modifier: Modifier = Modifier,
    pulse: Boolean = false,
) {
    val tone = status.tone()
    // The transition is remembered only inside this branch, so turning `pulse` off and back on
    // restarts the fade from 0.4.
    if (pulse) {
        val infinite = rememberInfiniteTransition()
        val alpha by infinite.animateFloat(
            initialValue = 0.4f, targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(900, easing = LinearEasing),
                repeatMode = RepeatMode.Reverse,
            ),
        )
        Box(
            modifier = modifier.size(8.dp).alpha(alpha).clip(CircleShape).background(tone.fg),
        )
    } else {
        // The still dot is the same 8 dp size at full opacity, a little larger than the 6 dp dot
        // used inside `StatusPill`.
        Box(modifier = modifier.size(8.dp).clip(CircleShape).background(tone.fg))
    }
}
