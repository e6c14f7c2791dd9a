/*
 * Checks the status, then parses the SSE body and hands each event to handleSseEvent, which
 * updates the shared last sequence and settled flag. Collection stops when that call returns
 * false; the parser's reconnect delay is then stored and the flag picks SETTLED or CLOSED.
 */
package com.seldaro.ai.training.remote

import com.seldaro.ai.ai.SseParser
import com.seldaro.ai.training.TrainerEvent

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.isSuccess

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.takeWhile

/** Reads one SSE response, forwarding events until the job is settled or the
 *  stream closes, and records the server's reconnect delay. */
internal suspend fun readEventStream(
    response: HttpResponse,
    controller: RemoteTrainingController,
    failures: Ref.IntRef,
    serverRetry: Ref.ObjectRef<Long?>,
    last: Ref.LongRef,
    scope: ProducerScope<TrainerEvent>,
    jobId: String,
  ): RemoteTrainingController.StreamOutcome {
    if (!response.status.isSuccess()) throw controller.remote.errorFor(response)
    // A successful connection clears the caller's count of consecutive failures.
    failures.element = 0
    val parser = SseParser(response.bodyAsChannel())
    val settled = Ref.BooleanRef()
    // takeWhile ends collection once an end event is confirmed settled; otherwise it runs until
    // the body closes.
    parser.parseEvents().takeWhile { event ->
        handleSseEvent(event, last, scope, controller, jobId, settled)
    }.collect(SseSink)
    serverRetry.element = parser.reconnectDelayMs
    return if (settled.element) RemoteTrainingController.StreamOutcome.SETTLED else RemoteTrainingController.StreamOutcome.CLOSED
  }
