/*
 * Holds four reusable composable lambdas, each drawing an auto-mirrored arrow Icon whose content
 * description is looked up by seldaroString with "ui" and a per-icon key. Left arrows serve the
 * previous month and year, and right arrows serve the next month and year. Auto-mirroring flips
 * them in right-to-left layouts.
 */
package com.seldaro.ui.component.calendar

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.seldaro.ui.locale.seldaroString

internal val pickerPreviousMonthIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.KeyboardArrowLeft,
        contentDescription = seldaroString("ui", "picker_previous_month"),
    )
}

internal val pickerNextMonthIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.KeyboardArrowRight,
        contentDescription = seldaroString("ui", "picker_next_month"),
    )
}

/**
 * Draws the same left arrow as the previous-month icon; only the description key tells the year
 * step apart.
 */
internal val pickerPreviousYearIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.KeyboardArrowLeft,
        contentDescription = seldaroString("ui", "picker_previous_year"),
    )
}

internal val pickerNextYearIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.KeyboardArrowRight,
        contentDescription = seldaroString("ui", "picker_next_year"),
    )
}
