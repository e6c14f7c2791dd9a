/*
 * Delegates an established session's outbound writing to the client's pumpOutbound method.
 */
package com.seldaro.core.network.socket

import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.runEstablishedWriter(
    client: SeldaroSocketClient,
    session: SeldaroSocketClient.LiveSession,
) {
    client.pumpOutbound(session)
}
