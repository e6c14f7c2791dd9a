/*
 * Keeps one composable lambda that draws EducationalInfoCard with default arguments, stored
 * privately and returned unchanged by an internal getter.
 */
package com.seldaro.communication.profile.ui

import androidx.compose.runtime.Composable
import com.seldaro.communication.profile.ui.component.EducationalInfoCard

object ComposableSingletons {

    @Suppress("ktlint:standard:backing-property-naming")
    private var `lambda-1973037890`: @Composable () -> Unit = {
        EducationalInfoCard()
    }

    internal val lambda1973037890: @Composable () -> Unit
        get() = `lambda-1973037890`
}
