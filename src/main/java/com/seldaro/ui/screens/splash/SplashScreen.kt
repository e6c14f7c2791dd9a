/*
 * Shows a branded splash screen while the stored login is checked, then moves on to the next
 * route. A flag flipped once after the first frame drives the logo's scale-in and the tagline's
 * fade-in. An infinite transition pulses a radial glow drawn behind the centered content. A
 * separate effect loads the token, reads the logged-in user and waits two seconds. It then
 * navigates to PostSplash or Welcome, removing Splash from the back stack.
 */
package com.seldaro.ui.screens.splash

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.runtime.Composable
import com.github.panpf.sketch.AsyncImage
import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.core.app.AppConfig
import com.seldaro.core.navigation.AuthRoute
import com.seldaro.core.navigation.NavOptions
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroBranding
import com.seldaro.ui.theme.SeldaroDesignSystem
import com.seldaro.ui.theme.SeldaroGradients
import com.seldaro.ui.theme.SeldaroMotion
import com.seldaro.ui.theme.SeldaroTheme
import kotlinx.coroutines.delay

@Composable
fun SplashScreen() {

    val config      = AppConfig.shared()
    // Collected as state so the glow, the fallback icon tint and the progress indicator all
    // recolor whenever the theme's seed color changes.
    val seedColor   by SeldaroTheme.seedColor.collectAsState()
    val colors      = SeldaroDesignSystem.colors
    val spacing     = SeldaroDesignSystem.spacing
    val typography  = SeldaroDesignSystem.typography

    // ── Entrance animations ──────────────────────────────────────
    var appeared by remember { mutableStateOf(false) }
    // appeared starts false, so the first frame uses the initial values (scale 0.88, alpha 0).
    // Flipping it in an effect after that frame makes both animateFloatAsState calls animate to
    // their targets instead of starting there.
    LaunchedEffect(Unit) { appeared = true }

    // Animates the logo from 0.88 to full size with the shared bounce spec once appeared becomes
    // true.
    val logoScale by animateFloatAsState(
        targetValue = if (appeared) 1f else 0.88f,
        animationSpec = SeldaroMotion.seldaroBounce,
        label = "splashLogoScale"
    )

    // The tagline stays invisible for 300 ms, then fades in over 600 ms, so it is fully opaque
    // about 900 ms after appeared flips.
    val taglineAlpha by animateFloatAsState(
        targetValue = if (appeared) 1f else 0f,
        animationSpec = tween(durationMillis = 600, delayMillis = 300),
        label = "splashTaglineAlpha"
    )

    // ── Breathing glow ───────────────────────────────────────────
    val infiniteTransition = rememberInfiniteTransition(label = "splashBreathe")
    // Oscillates between 0.7 and 1.0 with 1800 ms per leg; Reverse mode makes a full pulse 3600 ms
    // long.
    val glowScale by infiniteTransition.animateFloat(
        initialValue = 0.7f,
        targetValue  = 1.0f,
        animationSpec = infiniteRepeatable(
            animation  = tween(1800, easing = SeldaroMotion.easeInOut),
            repeatMode = RepeatMode.Reverse
        ),
        label = "splashGlow"
    )

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {

        // ── Premium Background Glow ──────────────────────────────
        Canvas(modifier = Modifier.fillMaxSize()) {
            // glowScale is read inside the draw lambda, so the circle is redrawn each frame.
            // Example: on a 400x800 canvas minDimension is 400, so the radius ranges from 168 to
            // 240.
            val radius = size.minDimension * 0.6f * glowScale
            // The brush is rebuilt on every draw from the current seed color and radius, so it
            // follows both the pulse and theme changes.
            val glow = SeldaroGradients.radialGlow(seedColor, Offset.Unspecified, radius)
            drawCircle(
                brush = glow,
                radius = radius,
                center = Offset(size.width / 2, size.height / 2 - size.height * 0.05f)
            )
        }

        // ── Foreground Content ───────────────────────────────────
        Column(
            verticalArrangement   = Arrangement.Center,
            horizontalAlignment   = Alignment.CenterHorizontally
        ) {

            // Logo Container — Glassmorphism feel
            Box(
                modifier = Modifier
                    .size(spacing.massive + spacing.xxl)
                    .graphicsLayer {
                        // Scaling in a graphics layer changes only how the box is drawn. Its
                        // layout size stays spacing.massive plus spacing.xxl, so the text below
                        // does not shift while the logo bounces.
                        scaleX = logoScale
                        scaleY = logoScale
                    },
                contentAlignment = Alignment.Center
            ) {
                // A non-empty logoUrl loads a remote image clipped to the glass shape. Otherwise
                // the branding splash logo is used, or Storefront when that logo is null.
                if (config.logoUrl.isNotEmpty()) { // load image here
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(SeldaroDesignSystem.shapes.glass)
                    ) {
                        AsyncImage(
                            config.logoUrl,
                            contentDescription = "App Logo",
                            modifier = Modifier.fillMaxSize(),
                        )

                    }

                } else {  // fallback icon
                    Icon(
                        imageVector     = SeldaroBranding.splashLogo ?: Icons.Default.Storefront,
                        contentDescription = "App Logo",
                        modifier        = Modifier.size(SeldaroDesignSystem.icons.hero),
                        tint            = seedColor
                    )
                }
            }

            Spacer(Modifier.height(spacing.lg))

            // App Name Text
            Text(
                text       = config.appName,
                style      = typography.headlineLarge.copy(fontWeight = FontWeight.Bold),
                color      = colors.textPrimary
            )

            // When the tagline is empty, both it and its spacer are left out, so the gap under the
            // app name is only spacing.lg.
            if (config.tagline.isNotEmpty()) {
                Spacer(Modifier.height(spacing.xs))
                // Alpha is applied in a graphics layer, so the fade changes only the drawn layer
                // and leaves the text's layout untouched.
                Box(modifier = Modifier.graphicsLayer { alpha = taglineAlpha }) {
                    Text(
                        text  = config.tagline,
                        color = colors.textSecondary,
                        style = typography.bodyMedium
                    )
                }
            }

            Spacer(Modifier.height(spacing.xxxl))

            // Loading Indicator (Custom-styled)
            CircularProgressIndicator(
                modifier    = Modifier.size(spacing.huge),
                color       = seedColor,
                strokeWidth = SeldaroDesignSystem.icons.strokeWeight
            )

            Spacer(Modifier.height(spacing.xxl))

            // This status text is fixed and does not follow the progress of the auth steps below.
            Text(
                text       = "Establishing secure connection\u2026",
                color      = colors.textSecondary,
                fontWeight = FontWeight.Medium,
                style      = typography.bodyLarge
            )
        }
    }

    // ── Init Logic ──────────────────────────────────────────────
    LaunchedEffect(true) {
        // Check auth state locally first
        AuthHandler.shared().loadToken()
        // Runs once, after loadToken returns, inside an effect keyed on a constant. The delay
        // starts only after this lookup, so the splash shows for the lookup time plus 2000 ms.
        val user = AuthHandler.shared().getLoggedInUser()

        // Wait for splash visual effect wake-up
        delay(2000)

        // A non-null user goes to PostSplash; a null user goes to Welcome.
        val nextRoute = if (user != null) {
            // User is logged in, route to post-splash
            AuthRoute.PostSplash
        } else {
            // User is not logged in
            AuthRoute.Welcome
        }
        
        // ClearTo with inclusive set removes Splash itself along with anything above it, so going
        // back from the next screen cannot return to the splash.
        AppNavigator.shared().navigate(
            nextRoute,
            NavOptions.ClearTo(AuthRoute.Splash, inclusive = true)
        )
    }
}
