/*
 * Shows a confirmation screen after sign-in and then leaves it, either after one second or when
 * Continue is pressed. The heading comes from the passed message, or else from whether the view
 * model's auth user has a name. The timer and the button both call one local navigate function,
 * and a remembered flag lets only the first call act. A non-empty route is navigated to directly
 * with Splash popped inclusive; an empty route goes through navigateToHome, which pops the auth
 * flow or navigates to a home route.
 */
package com.seldaro.ui.screens.auth

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import com.seldaro.auth.core.viewModel.AuthViewModel
import com.seldaro.core.navigation.AuthRoute
import com.seldaro.ui.component.button.SeldaroButton
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

import kotlinx.coroutines.delay

/**
 * Sign-in Success Screen
 *
 * Shared screen shown after successful authentication.
 *
 * Features:
 * - Checkmark circle
 * - "Account Created!" / "Welcome Back!" heading
 * - Auto-dismiss after one second
 * - Manual dismissal via button
 *
 * @param message Success message to display
 * @param nextRoute Navigation destination (empty = home)
 */
class SignInSuccessScreen {

    @Composable
    fun Content(
        message: String = "Success!",
        nextRoute: String = ""
    ) {
        val viewModel = rememberViewModel { AuthViewModel() }
        // Collected as state, so the heading and the name line recompose whenever the view model
        // emits a new auth user.
        val authUser by viewModel.authUser.collectAsState()

        // Check if this is a new user (no previous auth user) or returning user
        val isNewUser = authUser.name.isEmpty()

        // Track navigation state to prevent double navigation
        var hasNavigated by remember { mutableStateOf(false) }

        // Title based on user type
        val title = when {
            // Any message other than the default wins over the name check. For example, "Signed
            // in" is shown as given, while the default "Success!" falls through to "Account
            // Created!" or "Welcome Back!".
            message != "Success!" -> message
            isNewUser -> "Account Created!"
            else -> "Welcome Back!"
        }

        /**
         * Navigate to next screen - home when nextRoute is empty, nextRoute otherwise
         */
        fun navigateToNext() {
            // Prevent double navigation
            if (hasNavigated) return
            // The flag is set before any navigation starts, so if the timer and a button tap both
            // fire, the second call returns at the guard above.
            hasNavigated = true

            // The default empty nextRoute selects the home path below.
            if (nextRoute.isNotEmpty()) {
                AppNavigator.navigationController?.navigate(nextRoute) {
                    // Popping up to Splash inclusive removes Splash and every auth screen above
                    // it, so back does not return into sign-in. If navigationController is null,
                    // the safe call skips navigation entirely.
                    popUpTo<AuthRoute.Splash> { inclusive = true }
                }
            } else {
                // Navigate to home and complete login
                navigateToHome(viewModel)
            }
        }

        // Auto-dismiss after a short delay
        LaunchedEffect(true) {
            // The constant key runs this effect once per entry into composition, not on each
            // recomposition. If the screen leaves composition before 1000 ms pass, the effect is
            // cancelled and the timer never navigates.
            delay(1000L)
            navigateToNext()
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = SeldaroDesignSystem.spacing.xxxl),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // This spacer and the one above the button both have weight 1f, so they share the
            // spare height equally and keep the text block centred above the button.
            Spacer(Modifier.weight(1f))

            // Success icon - checkmark in circle
            val primaryColor = MaterialTheme.colorScheme.primary
            // A Dp value from the design system, converted to pixels inside the draw scope because
            // Canvas draws in pixels.
            val strokeWidth = SeldaroDesignSystem.spacing.xs
            Canvas(
                modifier = Modifier.size(SeldaroDesignSystem.spacing.logoLarge)
            ) {
                // A stroke is centred on its path, so the radius is reduced by half the stroke
                // width to keep the ring inside the canvas. For example, a 96 px canvas with a 6
                // px stroke gives radius 45, and the outer edge sits at 48.
                val sw = strokeWidth.toPx()

                // Circle outline
                drawCircle(
                    color = primaryColor,
                    radius = (size.minDimension - sw) / 2,
                    style = Stroke(width = sw)
                )

                // Checkmark as two line segments
                val lineWidth = strokeWidth.toPx()
                val cx = size.width / 2
                val cy = size.height / 2
                // Points are fractions of the canvas size measured from its centre. On a 100 px
                // square this gives start (32,52), corner (46,66) and end (72,36): a short stroke
                // down-right, then a longer one up-right.
                val start = Offset(cx - size.width * 0.18f, cy + size.height * 0.02f)
                val corner = Offset(cx - size.width * 0.04f, cy + size.height * 0.16f)
                val end = Offset(cx + size.width * 0.22f, cy - size.height * 0.14f)
                drawLine(
                    color = primaryColor,
                    start = start,
                    end = corner,
                    strokeWidth = lineWidth,
                    cap = StrokeCap.Round
                )
                // Both segments share the corner point, and their round caps make the joint look
                // continuous.
                drawLine(
                    color = primaryColor,
                    start = corner,
                    end = end,
                    strokeWidth = lineWidth,
                    cap = StrokeCap.Round
                )
            }

            Spacer(Modifier.height(SeldaroDesignSystem.spacing.xxxl))

            // Success message
            Text(
                text = title,
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center
            )

            // Show user name for returning users
            if (!isNewUser) {
                // Shown only when the name is non-empty, which is the same test that selects
                // "Welcome Back!" when the default message is used.
                Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.sm))
                Text(
                    text = authUser.name,
                    style = MaterialTheme.typography.titleLarge,
                    color = MaterialTheme.colorScheme.primary,
                    textAlign = TextAlign.Center
                )
            }

            Spacer(Modifier.height(SeldaroDesignSystem.spacing.md))

            Text(
                text = "You're all set to manage your business",
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                textAlign = TextAlign.Center
            )

            Spacer(Modifier.weight(1f))

            // Continue button
            SeldaroButton(
                text = "Continue",
                onClick = {
                    navigateToNext()
                }
            )

            Spacer(Modifier.height(SeldaroDesignSystem.spacing.huge))
        }
    }

    /**
     * Navigate to home screen via controller and complete login
     */
    private fun navigateToHome(viewModel: AuthViewModel) {
        val navigator = AppNavigator.shared()
        val authCtrl = navigator.authController

        // When an auth controller exists, the whole auth flow is popped first and completeLogin
        // runs after the pop. Otherwise completeLogin runs first and navigation follows.
        if (authCtrl != null) {
            // Pop the entire auth flow
            authCtrl.popBackStack<AuthRoute.Splash>(inclusive = true)
            // Complete login after navigation
            viewModel.completeLogin()
        } else {
            // Fallback: complete login and navigate
            viewModel.completeLogin()
            // The type-safe home route is preferred. When it is null, the string homeDestination
            // is used on navigationController, and Splash is popped inclusive in both cases.
            val homeRoute = navigator.homeTypeSafeRoute
            if (homeRoute != null) {
                navigator.navigate(homeRoute) {
                    popUpTo<AuthRoute.Splash> { inclusive = true }
                }
            } else {
                AppNavigator.navigationController?.navigate(navigator.homeDestination) {
                    popUpTo<AuthRoute.Splash> { inclusive = true }
                }
            }
        }
    }
}
