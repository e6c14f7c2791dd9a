/*
 * Draws a pill-shaped call-to-action button whose fill is a gradient built from the theme's
 * current seed color. The layers are an elevated transparent Surface that takes press handling
 * through seldaroPress, a gradient Box clipped to the same pill shape, and a Row holding an
 * optional leading element, the label and an optional trailing icon. Every size, color and text
 * style comes from SeldaroDesignSystem tokens.
 */
package com.seldaro.ui.component.premium

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight

import com.seldaro.ui.theme.SeldaroDesignSystem
import com.seldaro.ui.theme.SeldaroGradients
import com.seldaro.ui.theme.SeldaroHapticEvent
import com.seldaro.ui.theme.SeldaroTheme

/**
 * Premium gradient call-to-action — a pill with the [SeldaroGradients.brandSweep]
 * fill, soft lift and an optional loading state.
 *
 * While [loading] is true the button is disabled, the leading icon is replaced by a small
 * spinner, and the label switches to [loadingText].
 */
@Composable
fun PremiumCTA(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    leadingIcon: ImageVector? = null,
    trailingIcon: ImageVector? = null,
    enabled: Boolean = true,
    loading: Boolean = false,
    loadingText: String = text,
    haptic: SeldaroHapticEvent = SeldaroHapticEvent.Light,
) {
    val shapes = SeldaroDesignSystem.shapes
    val spacing = SeldaroDesignSystem.spacing
    val typography = SeldaroDesignSystem.typography
    val icons = SeldaroDesignSystem.icons
    val elevation = SeldaroDesignSystem.elevation
    val onPrimary = SeldaroDesignSystem.colorScheme.onPrimary
    // The seed color is read as collected state, so a change to it recomposes the button and
    // rebuilds the gradient.
    val gradient = SeldaroGradients.brandSweep(SeldaroTheme.seedColor.collectAsState().value)
    // Both flags must allow interaction: enabled = true with loading = true still yields false, so
    // presses and haptics are blocked.
    val interactionEnabled = enabled && !loading

    val shape = shapes.pill

    // The transparent color leaves all painting to the gradient Box, while the Surface still
    // supplies the shadow and tonal elevation.
    Surface(
        shape = shape,
        color = Color.Transparent,
        tonalElevation = elevation.e2,
        shadowElevation = elevation.e2,
        modifier = modifier
            .defaultMinSize(minHeight = spacing.touchPlus)
            .seldaroPress(enabled = interactionEnabled, haptic = haptic, onClick = onClick),
    ) {
        // Clipping to the Surface's shape keeps the gradient inside the rounded ends; without it
        // the background would fill a rectangle.
        Box(
            modifier =
                Modifier.clip(shape)
                    .background(brush = gradient)
                    .padding(horizontal = spacing.xl, vertical = spacing.md),
            contentAlignment = Alignment.Center,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // At most one leading element is shown, and loading wins: a leadingIcon is hidden
                // while loading and reappears once loading is false.
                when {
                    loading -> {
                        CircularProgressIndicator(
                            modifier = Modifier.size(icons.sm),
                            color = onPrimary,
                            strokeWidth = spacing.xxs,
                        )
                        // The gap is added only together with a leading element, so a bare label
                        // has no leading space.
                        Spacer(Modifier.width(spacing.sm))
                    }
                    leadingIcon != null -> {
                        Icon(
                            imageVector = leadingIcon,
                            contentDescription = null,
                            modifier = Modifier.size(icons.sm),
                            tint = onPrimary,
                        )
                        Spacer(Modifier.width(spacing.sm))
                    }
                }
                Text(
                    text = if (loading) loadingText else text,
                    color = onPrimary,
                    style =
                        typography.titleMedium.copy(
                            fontWeight = FontWeight.SemiBold,
                        ),
                )
                // The trailing icon ignores the loading state, so it stays visible beside both the
                // normal label and loadingText.
                if (trailingIcon != null) {
                    Spacer(Modifier.width(spacing.sm))
                    Icon(
                        imageVector = trailingIcon,
                        contentDescription = null,
                        modifier = Modifier.size(icons.sm),
                        tint = onPrimary,
                    )
                }
            }
        }
    }
}
