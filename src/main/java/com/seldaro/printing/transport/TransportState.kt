/*
 * Models a transport's connection lifecycle as a closed set of states, so a `when` over them can
 * be exhaustive; only the errored state carries data, a PrintError.
 */
package com.seldaro.printing.transport

import com.seldaro.printing.model.PrintError

sealed class TransportState {
    data object Connecting : TransportState()
    data object Connected : TransportState()
    data object Disconnected : TransportState()
    data class Errored(val error: PrintError) : TransportState()
}
