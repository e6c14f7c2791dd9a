/*
 * Sends one state into the producer channel, suspending until accepted.
 */
package com.seldaro.ai.engine

import kotlinx.coroutines.channels.ProducerScope

internal suspend fun emitDownloadState(
    scope: ProducerScope<ModelDownloadState>,
    state: ModelDownloadState,
) = scope.send(state)
