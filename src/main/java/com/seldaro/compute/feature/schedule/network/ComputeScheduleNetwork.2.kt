package com.seldaro.compute.feature.schedule.network

import com.seldaro.compute.feature.schedule.model.CreateComputeScheduleRequest
import com.seldaro.compute.feature.schedule.model.ScheduleResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform

class ComputeScheduleNetwork : BaseNetwork(), IComputeScheduleNetwork {
    companion object {
        /**
         * Resolved from Koin on every call, so it needs a registered definition.
         */
        fun shared(): ComputeScheduleNetwork = KoinPlatform.getKoin().get()
    }

    // Posts the schedule request and passes the decoded response, or null on any failure, to the callback.
    override suspend fun createSchedule(request: CreateComputeScheduleRequest, onResult: (ScheduleResponse?) -> Unit) {
        val path = "/schedules/create"
        val tag = "createSchedule"
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", path)
        try {
            // A new key is made on every call, so a caller that retries gets a different key each
            // time.
            val idempotencyKey = IdempotencyKey.fresh()
            val builder = HttpRequestBuilder()
            builder.method = HttpMethod.Post
            builder.url(url)
            builder.contentType(ContentType.Application.Json)
            builder.header("Idempotency-Key", idempotencyKey)
            builder.setBody(request)
            builder.method = HttpMethod.Post
            val response = HttpStatement(builder, seldaroClient).execute()
            val body = response.bodyAsText()
            // Any non-2xx status gives null without decoding the body.
            if (!response.status.isSuccess()) { SeldaroLogger.e("ComputeScheduleNetwork", "shared: HTTP ${response.status.value}"); onResult(null); return }
            // An empty or whitespace body gives null rather than a decode exception.
            if (body.isBlank()) {
                onResult(null)
            } else {
                // A malformed body throws here and is caught below, also giving null.
                onResult(getDecoder().decodeFromString<ScheduleResponse?>(body))
            }
        } catch (e: Throwable) {
            // Rethrown so coroutine cancellation still stops the caller, instead of being logged
            // and reported as a null result like other failures.
            if (e is CancellationException) throw e
            SeldaroLogger.e("ComputeScheduleNetwork", "$tag failed: ${e.message}", e)
            onResult(null)
        }
    }

}
