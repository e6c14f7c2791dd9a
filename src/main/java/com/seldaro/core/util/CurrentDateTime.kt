package com.seldaro.core.util

import kotlin.time.Clock

/** Current UTC time as an ISO-8601 string, e.g. `2024-05-01T12:30:45.123Z`. */
fun getCurrentDateTimeInISO(): String = Clock.System.now().toString()

val currentDateTimeInISO: String
    @JvmName("currentDateTimeInISO") get() = getCurrentDateTimeInISO()
