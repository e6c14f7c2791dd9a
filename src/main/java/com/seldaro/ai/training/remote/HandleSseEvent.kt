package com.seldaro.ai.training.remote

import com.seldaro.ai.ai.SseEvent
import com.seldaro.ai.training.TrainerEvent
import com.seldaro.ai.training.decodeTrainerEvent

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.channels.ProducerScope

/** Decodes, deduplicates, and forwards one parsed SSE event. Returns `false`
 *  once an end event is confirmed as settled, which stops observation. */
internal suspend fun handleSseEvent(
    event: SseEvent,
    last: Ref.LongRef,
    scope: ProducerScope<TrainerEvent>,
    controller: RemoteTrainingController,
    jobId: String,
    settled: Ref.BooleanRef,
  ): Boolean {
    val trainerEvent = decodeTrainerEvent(event.data)
    // The payload's seq takes precedence over the SSE id. A non-numeric id gives null.
    val seq = trainerEvent.seq ?: event.id?.toLongOrNull()
    // Events without a sequence always pass. Numbered events at or below the last seen one are
    // replays and are dropped.
    if (seq == null || seq > last.element) {
      scope.send(trainerEvent)
      if (seq != null) last.element = seq
      if (trainerEvent is TrainerEvent.End) {
        // An End only stops observation if the controller confirms the job is still settled.
        if (controller.stillSettled(jobId, last.element)) settled.element = true
        return !settled.element
      }
    }
    return !settled.element
  }
