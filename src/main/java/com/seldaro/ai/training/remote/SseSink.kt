package com.seldaro.ai.training.remote

import com.seldaro.ai.ai.SseEvent

import kotlinx.coroutines.flow.FlowCollector

/** No-op collector that only drives the SSE flow. */
internal object SseSink : FlowCollector<SseEvent> {
  /**
   * Events are handled inside takeWhile. Collecting here only keeps the flow running.
   */
  override suspend fun emit(value: SseEvent) = Unit
}
