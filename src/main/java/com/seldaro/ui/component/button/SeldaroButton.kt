/*
 * Draws a Material 3 button whose height, text style, icon size and padding all come from the size
 * tier, and whose component and colors come from the variant. Spacing and shape values come from
 * the design system. One shared content lambda draws an optional leading icon, a gap and the
 * label, and is placed inside whichever of Button, OutlinedButton or TextButton the variant
 * selects. The accessibility label is attached as a semantics modifier after the caller's
 * modifier.
 */
package com.seldaro.ui.component.button

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Seldaro primary action button with four intent variants and three sizes.
 *
 * Accessibility:
 * - Exposes [accessibilityLabel] as [contentDescription].
 */
@Composable
fun SeldaroButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: SeldaroButtonVariant = SeldaroButtonVariant.Primary,
    size: SeldaroButtonSize = SeldaroButtonSize.Medium,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    accessibilityLabel: String = text,
) {
    val spacing = SeldaroDesignSystem.spacing
    val shapes = SeldaroDesignSystem.shapes

    // The four size mappings below go tier by tier. For example, Medium gives minTouch height,
    // labelLarge text, an xl icon, and xl horizontal with sm vertical padding.
    val buttonHeight = when (size) {
        SeldaroButtonSize.Small -> spacing.iconCompact
        SeldaroButtonSize.Medium -> spacing.minTouch
        SeldaroButtonSize.Large -> spacing.touchPlus
    }
    val textStyle: TextStyle = when (size) {
        SeldaroButtonSize.Small -> MaterialTheme.typography.bodySmall
        SeldaroButtonSize.Medium -> MaterialTheme.typography.labelLarge
        SeldaroButtonSize.Large -> MaterialTheme.typography.titleMedium
    }
    val iconSize = when (size) {
        SeldaroButtonSize.Small -> spacing.lg
        SeldaroButtonSize.Medium -> spacing.xl
        SeldaroButtonSize.Large -> spacing.xxl
    }
    val contentPadding = when (size) {
        SeldaroButtonSize.Small -> PaddingValues(horizontal = spacing.md, vertical = spacing.xs)
        SeldaroButtonSize.Medium -> PaddingValues(horizontal = spacing.xl, vertical = spacing.sm)
        SeldaroButtonSize.Large -> PaddingValues(horizontal = spacing.xxl, vertical = spacing.md)
    }
    // Keyed on accessibilityLabel, so the semantics block is rebuilt only when the label changes.
    // The label defaults to text, so without an override the button is described by its visible
    // caption.
    val semanticsLabel = remember<SemanticsPropertyReceiver.() -> Unit>(accessibilityLabel) {
        { contentDescription = accessibilityLabel }
    }
    // The height and semantics are chained after the caller's modifier, so every variant gets the
    // same sizing and description.
    val buttonModifier = modifier
        .height(buttonHeight)
        .semantics(properties = semanticsLabel)
    val content: @Composable () -> Unit = {
        if (icon != null) {
            // The icon gets an empty description, leaving the button's own contentDescription to
            // describe the control.
            Icon(
                imageVector = icon,
                contentDescription = "",
                modifier = Modifier.size(iconSize),
            )
            // The spacer sits inside the icon branch, so text-only buttons start directly with the
            // label and have no leading gap.
            Spacer(modifier = Modifier.width(spacing.sm))
        }
        Text(text = text, style = textStyle)
    }

    // Every branch passes the same modifier, pill shape, padding, enabled flag and content. The
    // branches differ only in component and colors.
    when (variant) {
        SeldaroButtonVariant.Primary -> Button(
            onClick = onClick,
            modifier = buttonModifier,
            enabled = enabled,
            shape = shapes.pill,
            contentPadding = contentPadding,
        ) { content() }

        SeldaroButtonVariant.Secondary -> OutlinedButton(
            onClick = onClick,
            modifier = buttonModifier,
            enabled = enabled,
            shape = shapes.pill,
            contentPadding = contentPadding,
        ) { content() }

        SeldaroButtonVariant.Text -> TextButton(
            onClick = onClick,
            modifier = buttonModifier,
            enabled = enabled,
            shape = shapes.pill,
            contentPadding = contentPadding,
        ) { content() }

        // Destructive reuses the filled Button like Primary, but overrides its colors with the
        // theme's error and onError pair.
        SeldaroButtonVariant.Destructive -> Button(
            onClick = onClick,
            modifier = buttonModifier,
            enabled = enabled,
            shape = shapes.pill,
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.error,
                contentColor = MaterialTheme.colorScheme.onError,
            ),
            contentPadding = contentPadding,
        ) { content() }
    }
}
