/*
 * Holds two reusable composable lambdas drawing auto-mirrored arrow Icons, left for the previous
 * month and right for the next.
 */
package com.seldaro.ui.component.calendar

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * This contentDescription is fixed English text, not looked up through seldaroString.
 */
internal val calendarPreviousMonthIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Previous month")
}

/**
 * Its description is also fixed text, so it reads the same in every locale.
 */
internal val calendarNextMonthIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "Next month")
}
