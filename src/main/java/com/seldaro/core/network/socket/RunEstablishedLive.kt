/*
 * Exposes the client's requeue as a function taking outbound queue entries.
 */
package com.seldaro.core.network.socket

private fun SeldaroSocketClient.runEstablishedLive(): (OutboundSocketQueue.Entry) -> Unit =
    ::requeue
