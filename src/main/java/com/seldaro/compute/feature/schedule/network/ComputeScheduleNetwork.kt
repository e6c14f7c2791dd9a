package com.seldaro.compute.feature.schedule.network

import com.seldaro.compute.feature.schedule.model.ListComputeSchedulesRequest
import com.seldaro.compute.feature.schedule.model.ListComputeSchedulesResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform

/**
 * REST calls for compute schedules.
 */
class ComputeScheduleNetwork : BaseNetwork(), IComputeScheduleNetwork {

    companion object {
        private const val TAG = "ComputeScheduleNetwork"

        /** Resolves the instance from Koin's root scope. */
        fun shared(): ComputeScheduleNetwork = KoinPlatform.getKoin().get<ComputeScheduleNetwork>()
    }

    /**
     * POSTs [body] as JSON with a fresh idempotency key and delivers the
     * decoded body to [onResult], or null on a non-2xx status, a blank body
     * or any failure (logged). [CancellationException] is rethrown.
     */
    private suspend inline fun <reified REQ : Any, reified RESP : Any?> call(
        endpoint: String,
        body: REQ,
        callName: String,
        crossinline onResult: (RESP?) -> Unit,
    ) {
        // This sits outside the try, so a failure building the URL propagates to the caller
        // instead of reaching onResult.
        val endpointUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", endpoint)
        try {
            // One key per invocation; calling this method again sends a different key.
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse =
                seldaroClient.post {
                    method = HttpMethod.Post
                    url(endpointUrl)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(body)
                }
            val text = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "shared: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // A blank 2xx body is treated as no result, not handed to the decoder, where it would
            // fail and be logged as an error.
            if (text.isBlank()) {
                onResult(null)
                return
            }
            // Because RESP is nullable, a body of the JSON literal null also yields null.
            onResult(decoder.decodeFromString<RESP?>(text))
        } catch (e: Throwable) {
            // Coroutine cancellation must reach the caller; without this rethrow a cancelled call
            // would be logged and reported as a null result.
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "$callName failed: ${e.message}", e)
            onResult(null)
        }
    }

    override suspend fun listSchedules(
        request: ListComputeSchedulesRequest,
        onResult: (ListComputeSchedulesResponse?) -> Unit,
    ) = call("/schedules/list", request, "listSchedules", onResult)

}
