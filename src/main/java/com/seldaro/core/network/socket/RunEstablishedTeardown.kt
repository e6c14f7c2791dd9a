/*
 * Passes an established session with its reader and writer jobs to the client's teardown.
 */
package com.seldaro.core.network.socket

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

private suspend fun CoroutineScope.runEstablishedTeardown(
    client: SeldaroSocketClient,
    session: SeldaroSocketClient.LiveSession,
    reader: Job,
    writer: Job,
) {
    client.teardown(session, reader, writer)
}
