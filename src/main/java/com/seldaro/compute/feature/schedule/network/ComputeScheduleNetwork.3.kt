package com.seldaro.compute.feature.schedule.network

import com.seldaro.compute.feature.schedule.model.ScheduleActionRequest
import com.seldaro.compute.feature.schedule.model.ScheduleResponse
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
import kotlinx.serialization.builtins.nullable
import org.koin.mp.KoinPlatform

// Pause and resume post to the schedule endpoints and pass the decoded response,
// or null on failure, to the callback.
class ComputeScheduleNetwork : IComputeScheduleNetwork, BaseNetwork() {

    companion object {
        private val TAG = "ComputeScheduleNetwork"
        private const val BASE = "/api/compute"
        fun shared(): ComputeScheduleNetwork = KoinPlatform.getKoin().get()
    }

    override suspend fun pauseSchedule(
        request: ScheduleActionRequest,
        onResult: (response: ScheduleResponse?) -> Unit
    ) {
        // The URL is built outside the try, so an exception here reaches the caller and onResult
        // is not called.
        val url = SeldaroConfig.shared().getRestApiEndPointFor(BASE, "/schedules/pause")
        try {
            // A new key is made on every call and inside the try, so a failure to create it also
            // ends in onResult(null).
            val key = IdempotencyKey.fresh()

            val response: HttpResponse = seldaroClient.post {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val text = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "shared: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // A blank success body gives null without decoding, so no error is logged for it.
            if (text.isBlank()) {
                onResult(null)
                return
            }
            // The nullable serializer turns a literal JSON null body into a null result instead of
            // an exception.
            onResult(decoder.decodeFromString(ScheduleResponse.serializer().nullable, text))
        } catch (t: Throwable) {
            // Cancellation is rethrown so the coroutine stops instead of reporting a null result
            // through the callback.
            if (t is CancellationException) throw t
            SeldaroLogger.e(TAG, "pauseSchedule failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Same flow as pauseSchedule, posting to the resume endpoint.
     */
    override suspend fun resumeSchedule(
        request: ScheduleActionRequest,
        onResult: (response: ScheduleResponse?) -> Unit
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor(BASE, "/schedules/resume")
        try {
            val key = IdempotencyKey.fresh()

            val response: HttpResponse = seldaroClient.post {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val text = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "shared: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            if (text.isBlank()) {
                onResult(null)
                return
            }
            onResult(decoder.decodeFromString(ScheduleResponse.serializer().nullable, text))
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            SeldaroLogger.e(TAG, "resumeSchedule failed: ${t.message}", t)
            onResult(null)
        }
    }
}
