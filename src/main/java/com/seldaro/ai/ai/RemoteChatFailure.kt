package com.seldaro.ai.ai

import kotlin.jvm.internal.Ref

/**
 * Records the failure of the remote chat stream so the caller can surface it
 * once the stream ends.
 */
internal suspend fun recordRemoteChatFailure(
    failure: Ref.ObjectRef<Throwable?>,
    e: Throwable,
) {
    // Overwrites any earlier failure; only the last recorded one survives.
    failure.element = e
}
