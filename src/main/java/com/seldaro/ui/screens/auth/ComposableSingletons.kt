/*
 * Holds a composable back-arrow lambda for the OTP screen, created once as an object property
 * instead of on each call.
 */
package com.seldaro.ui.screens.auth

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

object ComposableSingletons {
    /**
     * The member is internal, so it is only visible inside this module.
     */
    object OTPScreen {
        // Back arrow icon used by the OTP screen
        internal val backArrowIcon: @Composable () -> Unit = {
            Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Back", tint = MaterialTheme.colorScheme.onSurface)
        }
    }
}
