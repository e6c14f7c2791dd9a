/*
 * Renders the welcome screen: a gradient hero with a brand circle, app name and tagline, then a
 * scrolling list of four feature cards and a full-width call to action that hands navigation to
 * the shared AppNavigator. WelcomeScreen runs a one-time entry animation by flipping a boolean in
 * a LaunchedEffect. Two animateFloatAsState values turn that flip into scale and alpha, which a
 * graphicsLayer on the outer column applies. FeatureRow is a private, stateless card builder, and
 * all sizes, colors and text styles come from SeldaroDesignSystem tokens read during composition.
 */
package com.seldaro.ui.screens.welcome

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Analytics
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import com.seldaro.core.app.AppConfig
import com.seldaro.core.navigation.AuthRoute
import com.seldaro.ui.component.premium.PremiumCTA
import com.seldaro.ui.component.premium.seldaroPress
import com.seldaro.ui.component.signature.GradientHero
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem
import com.seldaro.ui.theme.SeldaroHapticEvent
import com.seldaro.ui.theme.SeldaroIdentity
import com.seldaro.ui.theme.SeldaroMotion

// Brand gradient hero followed by feature rows and the `PremiumCTA("Get started")`, which
// navigates to `AuthRoute.Login` via `AppNavigator`.
@Composable
fun WelcomeScreen() {
    // Tokens are read once per composition and shared by the hero and the list below it.
    val spacing = SeldaroDesignSystem.spacing
    val colors = SeldaroDesignSystem.colors
    val typography = SeldaroDesignSystem.typography

    // The whole screen scales and fades in once on first appearance.
    var appeared by remember { mutableStateOf(false) }
    // Keyed on Unit, this effect runs once when the screen enters composition. Because the flag
    // starts false and only becomes true afterwards, the animations have a change to move toward;
    // if it started true, both values would already be at their targets and nothing would animate.
    // Since the flag uses plain remember, it resets whenever the screen leaves composition, so the
    // entry animation replays.
    LaunchedEffect(Unit) { appeared = true }
    // Scale runs from 0.94 to 1, so the content starts 6% smaller and grows into its full size.
    val enterScale by animateFloatAsState(
        targetValue = if (appeared) 1f else 0.94f,
        animationSpec = SeldaroMotion.seldaroBounce,
        label = "welcomeEnterScale",
    )
    // Alpha uses the same spec as scale, so the fade and the growth run in step from fully
    // transparent to opaque.
    val enterAlpha by animateFloatAsState(
        targetValue = if (appeared) 1f else 0f,
        animationSpec = SeldaroMotion.seldaroBounce,
        label = "welcomeEnterAlpha",
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer {
                // The lambda form of graphicsLayer reads the animated values in the layer phase,
                // so animation frames redraw the layer without recomposing the column. Scaling
                // uses the default center origin, so the content grows outward from the middle.
                scaleX = enterScale
                scaleY = enterScale
                alpha = enterAlpha
            },
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        // The hero takes a fixed height from the identity token. The inner column fills that
        // height and centers the brand circle, name and tagline inside it.
        GradientHero(height = SeldaroIdentity.heroGradientHeight) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = spacing.xxl),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Brand circle
                Surface(
                    modifier = Modifier.size(spacing.massive),
                    shape = SeldaroDesignSystem.shapes.circle,
                    color = MaterialTheme.colorScheme.surfaceContainerLowest,
                    tonalElevation = SeldaroDesignSystem.elevation.e3,
                    shadowElevation = SeldaroDesignSystem.elevation.hero,
                ) {}
                Spacer(modifier = Modifier.height(spacing.md))
                Text(
                    text = AppConfig.shared().appName,
                    style = typography.headlineLarge.copy(fontWeight = FontWeight.Bold),
                    color = colors.textPrimary,
                    textAlign = TextAlign.Center,
                )
                Spacer(modifier = Modifier.height(spacing.xs))
                Text(
                    text = "Business management, made delightful.",
                    style = typography.titleMedium,
                    color = colors.textSecondary,
                    textAlign = TextAlign.Center,
                )
            }
        }

        // Laid out after the hero, this column's fillMaxSize gets only the remaining height. The
        // verticalScroll lets the cards and the button run past that height. Because the padding
        // comes after the scroll modifier, it sits inside the scrolled content and moves with it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = spacing.xxl, vertical = spacing.xxl),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(spacing.md),
        ) {
            // The order of these calls sets the top-to-bottom order of the cards. Each card is
            // independent and takes only its icon and text.
            FeatureRow(
                icon = Icons.Default.Inventory,
                title = "Inventory Management",
                description = "Track products and stock levels in real time.",
            )
            FeatureRow(
                icon = Icons.Default.PointOfSale,
                title = "Sales & POS",
                description = "Quick billing with digital receipts and smart taxes.",
            )
            FeatureRow(
                icon = Icons.Default.People,
                title = "Customer Management",
                description = "Build relationships, loyalty, and repeat business.",
            )
            FeatureRow(
                icon = Icons.Default.Analytics,
                title = "Financial Reports",
                description = "Insights that grow your business every month.",
            )

            // The spacer is itself an item under spacedBy, so the gap between the last card and
            // the button is md + xl + md.
            Spacer(modifier = Modifier.height(spacing.xl))

            // The click goes straight to the shared navigator with the login route; this screen
            // keeps no result or state from it.
            PremiumCTA(
                text = "Get started",
                onClick = {
                    AppNavigator.shared().navigate(AuthRoute.Login)
                },
                modifier = Modifier.fillMaxWidth(),
                trailingIcon = Icons.AutoMirrored.Filled.ArrowForward,
                haptic = SeldaroHapticEvent.Light,
            )

            // The space below the button adds to the column's own vertical padding, so the
            // scrolled content ends md + xxl + xxl past it.
            Spacer(modifier = Modifier.height(spacing.xxl))
        }
    }
}

/**
 * Draws one feature card with a tinted icon tile on the left and title and description text on the
 * right.
 */
@Composable
private fun FeatureRow(
    icon: ImageVector,
    title: String,
    description: String,
) {
    val spacing = SeldaroDesignSystem.spacing
    val colors = SeldaroDesignSystem.colors
    val typography = SeldaroDesignSystem.typography

    // Feature card: pressable raised surface with an icon tile, title and description.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .seldaroPress {},
        shape = SeldaroDesignSystem.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainerLowest,
        tonalElevation = SeldaroDesignSystem.elevation.e1,
        shadowElevation = SeldaroDesignSystem.elevation.e1,
    ) {
        // A padding of lg on every side separates the tile and the text from the card's edge.
        Row(
            modifier = Modifier
                .padding(spacing.lg),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Icon badge tile sized to the minimum touch target, glyph at `icons.md`.
            Surface(
                modifier = Modifier.size(spacing.minTouch),
                shape = SeldaroDesignSystem.shapes.medium,
                color = MaterialTheme.colorScheme.primaryContainer,
            ) {
                // Centers the glyph, which is smaller than the tile around it.
                Box(contentAlignment = Alignment.Center) {
                    Icon(
                        imageVector = icon,
                        contentDescription = title,
                        tint = MaterialTheme.colorScheme.onPrimaryContainer,
                        modifier = Modifier.size(SeldaroDesignSystem.icons.md),
                    )
                }
            }

            Spacer(modifier = Modifier.width(spacing.md))

            // weight(1f) gives the text column whatever width is left after the tile and spacer.
            // Long descriptions therefore wrap within the card instead of pushing past its edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = title,
                    style = typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
                    color = colors.textPrimary,
                )
                // The description sits directly under the title with no spacer, in a smaller style
                // and the secondary text color.
                Text(
                    text = description,
                    style = typography.bodySmall,
                    color = colors.textSecondary,
                )
            }
        }
    }
}
