package com.seldaro.printing.permission

import org.koin.mp.KoinPlatform

/** Resolved from the Koin root scope. */
internal fun resolveSharedPermissions(): PrintingPermissions =
    KoinPlatform.getKoin().get<PrintingPermissions>()
