/*
 * Renders a centered placeholder block: a muted icon, a title, an optional description and an
 * optional caller-supplied action, all styled from SeldaroDesignSystem tokens. On first
 * composition a remembered flag flips from false to true. That flip drives two float animations
 * that share the SeldaroMotion.seldaroBounce spec. The column applies both through graphicsLayer,
 * so the whole block grows from 0.8 to full size while fading in. The title and the action wrapper
 * carry test tags for UI tests.
 */
package com.seldaro.ui.component.premium

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import com.seldaro.ui.theme.SeldaroDesignSystem
import com.seldaro.ui.theme.SeldaroMotion

@Composable
fun PremiumEmptyState(
    icon: ImageVector,
    title: String,
    modifier: Modifier = Modifier,
    description: String? = null,
    action: (@Composable () -> Unit)? = null
) {
    val colors = SeldaroDesignSystem.colors
    val spacing = SeldaroDesignSystem.spacing
    val typography = SeldaroDesignSystem.typography
    val icons = SeldaroDesignSystem.icons
    
    // Entrance animation
    var isVisible by remember { mutableStateOf(false) }
    // Keyed on Unit, this runs once per entry into composition, so recompositions do not replay
    // the entrance.
    LaunchedEffect(Unit) {
        isVisible = true
    }
    
    // The first frame reads isVisible as false, so the scale starts at 0.8 and then animates
    // toward 1.0 once the effect sets the flag.
    val scale by animateFloatAsState(
        targetValue = if (isVisible) 1.0f else 0.8f,
        animationSpec = SeldaroMotion.seldaroBounce,
        label = "emptyStateScale"
    )
    
    // Alpha uses the same spec as scale, so the fade from 0 to 1 starts together with the growth.
    val alpha by animateFloatAsState(
        targetValue = if (isVisible) 1.0f else 0.0f,
        animationSpec = SeldaroMotion.seldaroBounce,
        label = "emptyStateAlpha"
    )
    
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(spacing.xxxl)
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
                // The explicit receiver is needed because the local delegated alpha shadows the
                // layer's own alpha property.
                this.alpha = alpha
            },
        verticalArrangement = Arrangement.spacedBy(spacing.lg),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Large muted illustration
        Box(
            modifier = Modifier
                .size(spacing.celebration),
            contentAlignment = Alignment.Center
        ) {
            // A null contentDescription keeps this decorative icon out of accessibility services.
            Icon(
                imageVector = icon,
                contentDescription = null, // Decorative
                modifier = Modifier.size(icons.hero),
                tint = colors.textTertiary
            )
        }
        
        // Title - Headline Small
        Text(
            text = title,
            style = typography.headlineSmall.copy(
                fontWeight = FontWeight.SemiBold
            ),
            color = colors.textPrimary,
            textAlign = TextAlign.Center,
            modifier = Modifier.testTag("common.empty.title")
        )
        
        // Description - Body Medium with text-secondary
        description?.let {
            // When description is null this Text is skipped entirely, so spacedBy adds no gap for
            // it.
            Text(
                text = it,
                style = typography.bodyMedium,
                color = colors.textSecondary,
                textAlign = TextAlign.Center
            )
        }
        
        // Optional call-to-action
        action?.let {
            // The Spacer is itself a child of the spacedBy column, so the action ends up lg + sm +
            // lg below the text above it.
            Spacer(modifier = Modifier.height(spacing.sm))
            Box(
                modifier = Modifier.testTag("common.empty.cta")
            ) {
                // Wrapping the caller's content in a tagged Box lets tests find the action
                // whatever it contains.
                it()
            }
        }
    }
}
