package com.seldaro.compute.feature.schedule.network

import com.seldaro.compute.feature.schedule.model.RunNowResponse
import com.seldaro.compute.feature.schedule.model.ScheduleActionRequest
import com.seldaro.compute.feature.schedule.model.ScheduleResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.TypeInfo
import java.util.concurrent.CancellationException
import kotlin.reflect.typeOf
import kotlinx.serialization.builtins.nullable
import org.koin.mp.KoinPlatform

class ComputeScheduleNetwork : BaseNetwork(), IComputeScheduleNetwork {

    companion object {
        fun shared(): ComputeScheduleNetwork {
            val koin = SeldaroKoin
            // Returns the instance Koin has bound for this type. This throws if none is
            // registered.
            return KoinPlatform.getKoin().get()
        }
    }

    /**
     * Async writes on the compute service. Every POST carries a fresh,
     * per-call Idempotency-Key (IdempotencyKey).
     */
    override suspend fun deleteSchedule(request: ScheduleActionRequest?, onResult: (ScheduleResponse?) -> Unit) {
        // Resolved outside the try, so a failure here throws to the caller and onResult is not
        // called.
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/schedules/delete")
        try {
            // A new key is made on every call, so calling again sends a different key. The server
            // only deduplicates within one call's retries.
            val key = IdempotencyKey.fresh()
            val client = seldaroClient
            val builder = HttpRequestBuilder()
            builder.method = HttpMethod.Post
            builder.url(url)
            builder.contentType(ContentType.Application.Json)
            builder.header("Idempotency-Key", key)
            when {
                request == null -> {
                    // A null request sends an empty body, though the JSON content type is still
                    // set.
                    builder.body = NullBody
                    builder.bodyType = TypeInfo(
                        ScheduleActionRequest::class,
                        try { typeOf<ScheduleActionRequest>() } catch (t: Throwable) { null }
                    )
                }
                (request as Any) is OutgoingContent -> {
                    // Prebuilt content is sent as is. A null bodyType skips serialization.
                    builder.body = request
                    builder.bodyType = null
                }
                else -> {
                    builder.body = request
                    // bodyType selects the serializer. If typeOf fails, only the class is used.
                    builder.bodyType = TypeInfo(
                        ScheduleActionRequest::class,
                        try { typeOf<ScheduleActionRequest>() } catch (t: Throwable) { null }
                    )
                }
            }
            builder.method = HttpMethod.Post
            val response: HttpResponse = HttpStatement(builder, client).execute()
            val raw = response.bodyAsText()
            // The body is read before the status check, and every non-2xx status gives null.
            // Callers cannot tell an HTTP error from a blank body or an exception.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ComputeScheduleNetwork", "shared: HTTP ${response.status.value}")
                onResult(null); return
            }
            // A blank body would fail to decode, so it maps to null. The nullable serializer also
            // turns a JSON null into null.
            if (raw.isBlank()) { onResult(null); return }
            val json = decoder
            onResult(json.decodeFromString(ScheduleResponse.serializer().nullable, raw))
        } catch (t: Throwable) {
            // Rethrown so coroutine cancellation propagates instead of being reported to the
            // callback as a null result.
            if (t is CancellationException) throw t
            SeldaroLogger.e("ComputeScheduleNetwork", "deleteSchedule failed: ${t.message}", t)
            onResult(null)
        }
    }

    override suspend fun runNow(request: ScheduleActionRequest?, onResult: (RunNowResponse?) -> Unit) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/schedules/run-now")
        try {
            val key = IdempotencyKey.fresh()
            val client = seldaroClient
            val builder = HttpRequestBuilder()
            builder.method = HttpMethod.Post
            builder.url(url)
            builder.contentType(ContentType.Application.Json)
            builder.header("Idempotency-Key", key)
            when {
                request == null -> {
                    builder.body = NullBody
                    builder.bodyType = TypeInfo(
                        ScheduleActionRequest::class,
                        try { typeOf<ScheduleActionRequest>() } catch (t: Throwable) { null }
                    )
                }
                (request as Any) is OutgoingContent -> {
                    builder.body = request
                    builder.bodyType = null
                }
                else -> {
                    builder.body = request
                    builder.bodyType = TypeInfo(
                        ScheduleActionRequest::class,
                        try { typeOf<ScheduleActionRequest>() } catch (t: Throwable) { null }
                    )
                }
            }
            builder.method = HttpMethod.Post
            val response: HttpResponse = HttpStatement(builder, client).execute()
            val raw = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ComputeScheduleNetwork", "shared: HTTP ${response.status.value}")
                onResult(null); return
            }
            if (raw.isBlank()) { onResult(null); return }
            val json = decoder
            onResult(json.decodeFromString(RunNowResponse.serializer().nullable, raw))
        } catch (t: Throwable) {
            // Same cancellation rule as deleteSchedule.
            if (t is CancellationException) throw t
            SeldaroLogger.e("ComputeScheduleNetwork", "runNow failed: ${t.message}", t)
            onResult(null)
        }
    }
}
