/*
 * Streams a compute job's logs over an HTTP GET to the compute REST endpoint. It reads the
 * response body line by line and emits each event-stream data line to the collecting flow.
 * `streamJobLogsBody` builds and executes the request, and `emitLogLines` reads the body inside
 * the `execute` block while the response is still open. Failures other than cancellation are
 * logged and rethrown to the collector.
 */
package com.seldaro.compute.feature.job.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.request.prepareRequest
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpMethod
import io.ktor.utils.io.readUTF8Line
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<String>.streamJobLogsBody(jobId: String) {
    // For jobId "42" the URL is the configured compute endpoint followed by
    // "/jobs/42/logs/stream".
    val url =
        SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "") +
            "/jobs/$jobId/logs/stream"
    try {
        val client = seldaroClient
        val builder =
            HttpRequestBuilder().apply {
                url(url)
                method = HttpMethod.Get
            }
        // The response is only usable inside this block, so every line is read and emitted before
        // `execute` returns.
        client.prepareRequest(builder).execute { response: HttpResponse -> emitLogLines(response) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        SeldaroLogger.e("ComputeJobNetwork", "streamJobLogs failed for $jobId: ${e.message}", e)
        throw e
    }
}

// Only event-stream lines starting with "data: " carry log text; the prefix is stripped.
private suspend fun FlowCollector<String>.emitLogLines(response: HttpResponse) {
    val channel = response.bodyAsChannel()
    // The loop ends when the channel closes or `readUTF8Line` returns null at end of stream.
    while (!channel.isClosedForRead) {
        val line = channel.readUTF8Line() ?: break
        // Lines without the prefix, such as event names or blank separators, are dropped. For
        // example, "data: step 3 done" emits "step 3 done".
        if (line.startsWith("data: ")) {
            emit(line.removePrefix("data: "))
        }
    }
}
