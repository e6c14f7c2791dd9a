/*
 * Records what a transport can do: readback, streaming, and an optional payload size cap that
 * stays null unless given.
 */
package com.seldaro.printing.transport

data class TransportCapabilities(
    val supportsReadback: Boolean,
    val supportsStreaming: Boolean,
    val maxPayloadBytes: Int? = null
)
