package com.seldaro.ai.ai

import kotlin.jvm.internal.Ref

/**
 * Records the failure of the registry-backed chat stream so the caller can
 * surface it once the stream ends.
 */
internal suspend fun handleRegistryChatFailure(
    failure: Ref.ObjectRef<Throwable?>,
    e: Throwable,
) {
    // Overwrites any earlier failure; only the last one recorded is kept.
    failure.element = e
}
