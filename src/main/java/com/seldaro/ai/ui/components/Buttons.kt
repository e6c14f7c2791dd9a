/*
 * Four public button composables turn theme colors into a container color, a content color, an
 * optional border and a hover wash, then pass them with the text, click handler and state flags to
 * one private composable that draws every variant. That composable owns a single interaction
 * source. Its hover, press and focus flags drive a press scale, a hover overlay and a focus
 * border, all gated by one active flag. The row shows a spinner while loading, otherwise the
 * optional icon, then one line of text.
 */
package com.seldaro.ai.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ui.theme.AiGradients
import com.seldaro.ai.ui.theme.AiMotion
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiTheme

/**
 * Button variants. All share AiButtonCore, which handles the hover, pressed,
 * disabled, loading and focus states.
 */

/** Primary — accent container, or the brand gradient when brandGradient is set. */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    icon: ImageVector? = null,
    size: AiButtonSize = AiButtonSize.Default,
    brandGradient: Boolean = false,
) {
    // When brandGradient is true, the transparent container is never painted, because the core
    // draws AiGradients.brand() instead. The white 8% wash then lightens either the gradient or
    // the accent fill on hover.
    val c = AiTheme.colors
    // The first seven arguments are positional and must stay in the same order as AiButtonCore's
    // parameters. Only the styling arguments are named.
    AiButtonCore(
        text, onClick, modifier, enabled, loading, icon, size,
        // Brand gradient variant: the gradient is painted instead of the container.
        container = if (brandGradient) Color.Transparent else c.accent,
        content = c.onAccent,
        border = null, hoverWash = Color.White.copy(alpha = 0.08f),
        gradient = brandGradient,
    )
}

/** Secondary — panel container with a hairline border. */
@Composable
fun SecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    icon: ImageVector? = null,
    size: AiButtonSize = AiButtonSize.Default,
) {
    val c = AiTheme.colors
    // The hairline border stays visible in every state. When the button is focused and active, the
    // core adds a second border at twice the hairline width in c.borderFocus.
    AiButtonCore(
        text, onClick, modifier, enabled, loading, icon, size,
        container = c.panel, content = c.textPrimary,
        border = BorderStroke(AiRadius.hairline, c.border),
        hoverWash = c.hover,
    )
}

/** Ghost — transparent container, secondary text color. */
@Composable
fun GhostButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    icon: ImageVector? = null,
    size: AiButtonSize = AiButtonSize.Default,
) {
    val c = AiTheme.colors
    // With a transparent container and no border, the hover wash is the only fill this variant
    // ever shows.
    AiButtonCore(
        text, onClick, modifier, enabled, loading, icon, size,
        container = Color.Transparent, content = c.textSecondary,
        border = null, hoverWash = c.hover,
    )
}

/** Danger — uses the theme's danger colors. */
@Composable
fun DangerButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    icon: ImageVector? = null,
    size: AiButtonSize = AiButtonSize.Default,
) {
    val c = AiTheme.colors
    // The hover wash is the danger foreground at 8% alpha, so hovering tints the button with its
    // own text color rather than a neutral one.
    AiButtonCore(
        text, onClick, modifier, enabled, loading, icon, size,
        container = c.danger.bg, content = c.danger.fg,
        border = BorderStroke(AiRadius.hairline, c.danger.border),
        hoverWash = c.danger.fg.copy(alpha = 0.08f),
    )
}

/**
 * gradient defaults to false, so PrimaryButton is the only caller that can enable it. When
 * gradient is true, container is ignored.
 */
@Composable
private fun AiButtonCore(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    loading: Boolean,
    icon: ImageVector?,
    size: AiButtonSize,
    container: Color,
    content: Color,
    border: BorderStroke?,
    hoverWash: Color,
    // When true, the button paints the brand gradient instead of the flat container.
    gradient: Boolean = false,
) {
    val c = AiTheme.colors
    // The source is remembered so it survives recomposition. It is also the source handed to
    // clickable, which is why the three collected flags reflect real pointer and focus events.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val pressed by interaction.collectIsPressedAsState()
    val focused by interaction.collectIsFocusedAsState()
    // Loading turns off clicks, press scale, hover wash and the focus ring, and marks the node
    // disabled. Dimming follows enabled alone, though: enabled=true with loading=true gives
    // active=false but alpha 1f.
    val active = enabled && !loading

    // Press feedback only for active (enabled, not loading) buttons.
    val scale by animateFloatAsState(
        targetValue = if (pressed && active) 0.98f else 1f,
        animationSpec = tween(durationMillis = 120, easing = AiMotion.easing),
        label = "aiButtonPressScale",
    )

    // The minimum height is the larger of size.height and the local minimum interactive size. For
    // example, 32.dp against 48.dp gives at least 48.dp. The clip precedes the fills so they stay
    // inside the rounded shape. Padding comes last, so the clickable area includes the horizontal
    // padding.
    Row(
        modifier = modifier
            .heightIn(min = maxOf(size.height, LocalMinimumInteractiveComponentSize.current))
            .graphicsLayer {
                // graphicsLayer scales only what is drawn, around the center by default, so layout
                // size never changes. At 0.98f a 100dp-wide button draws at 98dp.
                scaleX = scale
                scaleY = scale
            }
            .clip(RoundedCornerShape(AiRadius.sm))
            .let { if (gradient) it.background(AiGradients.brand(), RoundedCornerShape(AiRadius.sm)) else it.background(container, RoundedCornerShape(AiRadius.sm)) }
            .then(if (border != null) Modifier.border(border, RoundedCornerShape(AiRadius.sm)) else Modifier)
            .then(if (hovered && active) Modifier.background(hoverWash, RoundedCornerShape(AiRadius.sm)) else Modifier)
            .then(
                if (focused && active) Modifier.border(
                    BorderStroke((AiRadius.hairline * 2), c.borderFocus),
                    RoundedCornerShape(AiRadius.sm),
                ) else Modifier,
            )
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = active,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics(mergeDescendants = false) { if (!active) disabled() }
            .alpha(if (enabled) 1f else 0.45f)
            .padding(horizontal = size.hPad),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Loading wins over icon, so a button given both shows only the spinner. The empty else
        // branch leaves the text alone, centered by the spacedBy arrangement.
        when {
            loading -> CircularProgressIndicator(
                modifier = Modifier.size(14.dp),
                color = content,
                strokeWidth = 1.5.dp,
            )
            icon != null -> Icon(icon, contentDescription = null, modifier = Modifier.size(15.dp), tint = content)
            else -> {}
        }
        // Compact uses labelMedium and every other size uses bodyStrong. maxLines = 1 keeps the
        // row at a single line, regardless of text length.
        Text(
            text = text,
            style = if (size == AiButtonSize.Compact) MaterialTheme.typography.labelMedium else AiTheme.type.bodyStrong,
            color = content,
            maxLines = 1,
        )
    }
}
