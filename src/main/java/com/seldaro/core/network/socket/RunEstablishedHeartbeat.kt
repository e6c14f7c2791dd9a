/*
 * Hands an established live session to the client's heartbeat routine, unchanged.
 */
package com.seldaro.core.network.socket

import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.runEstablishedHeartbeat(
    client: SeldaroSocketClient,
    session: SeldaroSocketClient.LiveSession,
) {
    client.heartbeat(session)
}
