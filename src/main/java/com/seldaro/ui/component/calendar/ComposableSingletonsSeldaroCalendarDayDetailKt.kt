/*
 * Keeps a reusable composable lambda that draws DefaultEmptyState as content.
 */
package com.seldaro.ui.component.calendar

import androidx.compose.runtime.Composable

internal val defaultEmptyStateContent: @Composable () -> Unit = {
    DefaultEmptyState()
}
