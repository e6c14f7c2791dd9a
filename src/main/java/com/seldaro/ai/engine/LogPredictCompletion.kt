/*
 * Logs the exception class and message when the predict flow completes with a cause; completion
 * without a cause logs nothing.
 */
package com.seldaro.ai.engine

import com.seldaro.ai.platform.Logger
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun logPredictCompletion(
    @Suppress("UNUSED_PARAMETER") collector: FlowCollector<EngineToken>,
    e: Throwable?,
) {
    if (e != null) Logger.d("EngineClient", "predict flow completed with cause: ${e::class.simpleName}: ${e.message}")
}
