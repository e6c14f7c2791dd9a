package com.seldaro.ui.component.calendar

import androidx.compose.ui.graphics.Color

/** A calendar event entry. */
public data class CalendarEvent(
    val title: String,
    val subtitle: String = "",
    /** Optional status color. */
    val statusColor: Color? = null,
    val onClick: (() -> Unit)? = null,
)
