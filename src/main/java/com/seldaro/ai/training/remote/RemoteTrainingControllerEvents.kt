/*
 * Follows a job's server-sent event stream with reconnects: each loop pass opens one connection,
 * forwards decoded TrainerEvent frames into the producer scope, and keeps the last completed
 * frame's id as the resume point. A connection ends as settled when an End event is delivered, as
 * closed when the body runs out, or as failed when the exchange throws. A closed connection is
 * confirmed through the controller's stillSettled before the loop returns. Every retry waits
 * reconnectDelay, given this connection's retry hint and the failures counted since the last
 * connection that got through.
 */
package com.seldaro.ai.training.remote

import com.seldaro.ai.training.TrainerEvent
import com.seldaro.ai.training.TrainingException
import com.seldaro.ai.training.remote.RemoteTrainingController.StreamOutcome
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.accept
import io.ktor.utils.io.readUTF8Line
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.serialization.json.Json

/**
 * The resumable event stream: reconnects with a `Last-Event-ID` cursor, honouring `retry:`
 * and the consecutive-failure budget; 4xx failures end the stream at once.
 */
private suspend fun ProducerScope<TrainerEvent>.streamEvents(
    afterSeq: Long,
    controller: RemoteTrainingController,
    jobId: String,
) {
    // The resume point advances only at the end of a frame.
    var seq = afterSeq
    var failures = 0
    while (true) {
        // This is reset for every connection, so a retry: hint affects only the delay that follows
        // the connection that sent it.
        var suggestedRetry: Long? = null
        val outcome = try {
            // Last-Event-ID is sent only once seq is positive, while after is always sent.
            controller.remote.exchange(
                timeoutMs = Long.MAX_VALUE,  // streams have no total deadline
                request = {
                    method = HttpMethod.Get
                    url(controller.remote.url("${controller.jobPath(jobId)}/stream"))
                    accept(ContentType.Text.EventStream)
                    if (seq > 0) header("Last-Event-ID", seq.toString())
                    parameter("after", seq)
                },
                handle = { response ->
                    // A connection that got through resets the failure budget
                    failures = 0
                    val channel = response.bodyAsChannel()
                    val data = StringBuilder()
                    var eventId: Long? = null
                    var settled = false
                    while (!settled) {
                        // Null means the body has ended, which gives CLOSED unless an End was
                        // delivered.
                        val line = channel.readUTF8Line() ?: break
                        when {
                            line.isEmpty() -> {
                                // A blank line ends one server-sent event
                                val event = if (data.isEmpty()) null else runCatching {
                                    Json.decodeFromString(TrainerEvent.serializer(), data.toString())
                                }.getOrNull()
                                data.clear()
                                // Because seq moves only here, a connection dropped mid-frame
                                // resumes after the previous complete frame.
                                eventId?.let { seq = it }
                                eventId = null
                                if (event != null) {
                                    send(event)
                                    // Reading stops right after an End event is forwarded.
                                    settled = event is TrainerEvent.End
                                }
                            }
                            line.startsWith("id:") -> eventId = line.substringAfter(':').trim().toLongOrNull()
                            line.startsWith("retry:") -> suggestedRetry = line.substringAfter(':').trim().toLongOrNull()
                            line.startsWith("data:") -> {
                                if (data.isNotEmpty()) data.append('\n')
                                // Exactly one leading space is removed: "data:  x" keeps " x".
                                data.append(line.substringAfter(':').removePrefix(" "))
                            }
                        }
                    }
                    if (settled) StreamOutcome.SETTLED else StreamOutcome.CLOSED
                },
            )
        } catch (cancel: CancellationException) {
            // Cancellation is rethrown so that it ends the flow instead of counting as a failure.
            // Exception types other than TrainingException are not caught here and leave the loop.
            throw cancel
        } catch (cause: TrainingException) {
            val status = cause.status
            // A failure with no status or a 5xx status is counted toward the budget.
            if (status != null && status in 400..499) throw cause
            failures++
            if (failures >= controller.options.maxConsecutiveFailures) throw cause
            // Once the budget is reached, the cause is thrown instead of retrying.
            StreamOutcome.FAILED
        }
        when (outcome) {
            // A delivered End ends the flow without asking the server to confirm.
            StreamOutcome.SETTLED -> return
            // A clean close without an End is confirmed on a fresh page before the flow ends.
            StreamOutcome.CLOSED -> if (controller.stillSettled(jobId, seq)) return
            StreamOutcome.FAILED -> Unit
        }
        // After a connection that got through, failures is 0, so the unscaled base delay applies.
        delay(controller.reconnectDelay(suggestedRetry, failures))
    }
}
