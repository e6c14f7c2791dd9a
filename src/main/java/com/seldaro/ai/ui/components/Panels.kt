/*
 * Builds the shared layout pieces for panel-style screens: a page header, a bordered card, an
 * uppercase section label and a key/value line. Each one takes its colours, text styles, spacing
 * and radii from AiTheme and the Ai* tokens, so all of them follow the current theme. Optional
 * slots are composable lambdas, and a null slot adds nothing to the layout. PanelCard keeps its
 * own interaction state: one remembered MutableInteractionSource drives both the press animation
 * and the focus ring.
 */
package com.seldaro.ai.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import com.seldaro.ai.ui.theme.AiMotion
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/**
 * Page title block with an optional subtitle below. Optional trailing [badge]
 * (next to the title) and [actions] (on the right) slots.
 */
@Composable
fun PageHeader(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    badge: (@Composable () -> Unit)? = null,
    actions: (@Composable RowScope.() -> Unit)? = null,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = AiSpacing.lg),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The title row and subtitle are separated by half of AiSpacing.xs, which keeps the
        // subtitle visually tied to the title.
        Column(
            verticalArrangement = Arrangement.spacedBy(AiSpacing.xs / 2),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                Text(text = title, style = AiTheme.type.title, color = AiTheme.colors.textPrimary)
                // The badge shares the title's row, so it sits directly after the title text,
                // spaced by AiSpacing.sm, and is centred vertically with it.
                badge?.invoke()
            }
            subtitle?.let {
                Text(text = it, style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
            }
        }
        // The weighted spacer takes all the leftover width, which pushes any actions to the right
        // edge of the header.
        Spacer(Modifier.weight(1f))
        actions?.let {
            // Because actions already has a RowScope receiver, it is passed straight in as the row
            // content, so callers can use weight or align inside it.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm), content = it)
        }
    }
}

/**
 * Bordered, rounded panel surface with an optional title row and footer.
 */
@Composable
fun PanelCard(
    modifier: Modifier = Modifier,
    title: String? = null,
    titleTrailing: (@Composable RowScope.() -> Unit)? = null,
    footer: (@Composable RowScope.() -> Unit)? = null,
    contentPadding: PaddingValues = PaddingValues(AiSpacing.lg),
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = AiTheme.colors
    val shape = RoundedCornerShape(AiRadius.md)
    // Clickable cards get a focus ring and shrink slightly while pressed.
    val interactionSource = remember { MutableInteractionSource() }
    // These states are only updated because this same source is passed to clickable below; with a
    // different source, the card would never scale or show a focus ring.
    val isPressed by interactionSource.collectIsPressedAsState()
    val isFocused by interactionSource.collectIsFocusedAsState()
    // Pressing a clickable card shrinks it to 98.5% over 120 ms, so a 300dp wide card draws at
    // about 295.5dp. A non-clickable card stays at 1f even while pressed.
    val scale by animateFloatAsState(
        targetValue = if (onClick != null && isPressed) 0.985f else 1f,
        animationSpec = tween(120, easing = AiMotion.easing),
        label = "panelCardPressScale",
    )
    // graphicsLayer comes first so the scale covers everything after it, including the focus ring
    // and the ripple. clip comes before clickable so the press indication stays inside the rounded
    // corners.
    val interactiveModifier = modifier
        .graphicsLayer { scaleX = scale; scaleY = scale }
        .clip(shape)
        .then(
            if (isFocused && onClick != null) {
                // The focus ring is twice the hairline width in borderFocus. It only appears when
                // the card is clickable and has focus.
                Modifier.border(BorderStroke(AiRadius.hairline * 2, colors.borderFocus), shape)
            } else Modifier
        )
        .then(
            if (onClick != null) {
                // Role.Button marks the card as a button for accessibility services, and
                // LocalIndication supplies the theme's usual press feedback.
                Modifier.clickable(
                    interactionSource = interactionSource,
                    indication = LocalIndication.current,
                    role = Role.Button,
                    onClick = onClick,
                )
            } else Modifier,
        )
    // The Surface draws the panel fill and a hairline border in colors.border underneath any focus
    // ring from the modifier.
    Surface(
        modifier = interactiveModifier,
        shape = RoundedCornerShape(AiRadius.md),
        color = colors.panel,
        border = BorderStroke(AiRadius.hairline, colors.border),
    ) {
        Column {
            // contentPadding wraps only the title and content, so the footer below can reach the
            // card's full width.
            Column(modifier = Modifier.padding(contentPadding)) {
                if (title != null) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = AiSpacing.md),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The title is limited to one ellipsised line, so a long title cannot wrap
                        // and push titleTrailing down or off the card.
                        Text(
                            text = title,
                            style = AiTheme.type.heading,
                            color = colors.textPrimary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // The spacer is only added when there is a trailing slot, so titleTrailing
                        // is pushed to the right edge of the title row.
                        if (titleTrailing != null) {
                            Spacer(Modifier.weight(1f))
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm), content = titleTrailing)
                        }
                    }
                }
                content()
            }
            // The footer has its own divider, a panelAlt background and fixed AiSpacing.lg by sm
            // padding, none of which depend on contentPadding.
            if (footer != null) {
                HorizontalDivider(color = colors.borderSubtle)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(colors.panelAlt)
                        .padding(horizontal = AiSpacing.lg, vertical = AiSpacing.sm),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                    content = footer,
                )
            }
        }
    }
}

/** Dimmed uppercase group label. */
@Composable
fun SectionLabel(
    text: String,
    modifier: Modifier = Modifier,
    trailing: (@Composable () -> Unit)? = null,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Kotlin's uppercase() does not depend on the device locale, so "details" is always shown
        // as "DETAILS".
        Text(
            text = text.uppercase(),
            style = AiTheme.type.overline,
            color = AiTheme.colors.textTertiary,
        )
        if (trailing != null) {
            // The spacer pushes the trailing content to the far right and is only added when that
            // content exists.
            Spacer(Modifier.weight(1f))
            trailing()
        }
    }
}

/**
 * Single `key value` line used in detail panels.
 * Mono flag controls whether the value renders in the monospace style.
 */
@Composable
fun KeyValueRow(
    key: String,
    value: String,
    modifier: Modifier = Modifier,
    mono: Boolean = false,
    copyable: Boolean = false,
    valueColor: Color = Color.Unspecified,
) {
    val colors = AiTheme.colors
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = AiSpacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = key, style = AiTheme.type.body, color = colors.textSecondary)
        // The weighted spacer keeps the key on the left and pushes the value, plus any copy
        // button, to the right.
        Spacer(Modifier.weight(1f))
        Text(
            text = value,
            style = if (mono) AiTheme.type.code else AiTheme.type.body,
            color = if (valueColor == Color.Unspecified) colors.textPrimary else valueColor,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (copyable) {
            Spacer(Modifier.width(AiSpacing.xs))
            // The copy button gets the whole value string, even when the Text above shows it cut
            // short with an ellipsis.
            CopyValueIconButton(value)
        }
    }
}
