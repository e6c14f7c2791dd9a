/*
 * Represents printing status as one of three cases: idle, connected to a set of devices, or failed
 * with an error.
 */
package com.seldaro.printing.api

import com.seldaro.printing.model.DeviceId
import com.seldaro.printing.model.PrintError

sealed class PrintingState {
    data object Idle : PrintingState()

    data class Connected(
        val deviceIds: Set<DeviceId>,
    ) : PrintingState()

    data class Error(
        val error: PrintError,
    ) : PrintingState()
}
