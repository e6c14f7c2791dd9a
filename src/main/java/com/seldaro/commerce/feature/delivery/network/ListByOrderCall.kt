package com.seldaro.commerce.feature.delivery.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.delivery.network.DeliveryTrackingListResponse
import com.seldaro.core.feature.delivery.network.TrackByOrderRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.HttpClient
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
import io.ktor.utils.io.InternalAPI

import java.util.concurrent.CancellationException

import kotlin.reflect.KType
import kotlin.reflect.typeOf

import kotlinx.serialization.builtins.nullable

/**
 * POST to the delivery-tracking LIST_BY_ORDER endpoint with a JSON `TrackByOrderRequest` body and
 * a fresh `Idempotency-Key` header. Reports the parsed response, or `null` on a blank body, an HTTP
 * error or any failure. Only cancellation and exceptions thrown by onResult are rethrown.
 */
@OptIn(InternalAPI::class)
internal suspend fun DeliveryTrackingNetwork.listByOrderCall(
    request: TrackByOrderRequest?,
    onResult: (DeliveryTrackingListResponse?) -> Unit,
) {
    // Resolved outside the try, so a failure here reaches the caller as an exception and onResult
    // is never called.
    val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
        "/api/delivery-tracking/",
        "LIST_BY_ORDER",
    )

    // Key creation and client lookup sit inside the try, so their failures end in a logged null
    // result.
    var resultSent = false
    try {
        // One Idempotency-Key per request, fresh per call.
        val idempotencyKey = IdempotencyKey.fresh()
        val client: HttpClient = seldaroClient

        // Body and bodyType are set the way Ktor's setBody does: null → NullBody,
        // OutgoingContent → sent as is, anything else → typed as TrackByOrderRequest.
        val response: HttpResponse = HttpStatement(HttpRequestBuilder().apply {
            method = HttpMethod.Post
            url(endpoint)
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            if (request == null) {
                body = NullBody
                // If typeOf throws, kotlinType is null and the TypeInfo carries only the class.
                val kotlinType: KType? = try { typeOf<TrackByOrderRequest>() } catch (e: Throwable) { null }
                bodyType = TypeInfo(TrackByOrderRequest::class, kotlinType)
            } else if ((request as Any) is OutgoingContent) {
                // The cast to Any lets the OutgoingContent check compile; a null bodyType sends
                // such content unserialized.
                body = request
                bodyType = null
            } else {
                body = request
                val kotlinType: KType? = try { typeOf<TrackByOrderRequest>() } catch (e: Throwable) { null }
                bodyType = TypeInfo(TrackByOrderRequest::class, kotlinType)
            }
            method = HttpMethod.Post
        }, client).execute()

        val jsonText: String = response.bodyAsText()
        // The body is read before the status check, so an error status with a blank body is logged
        // as blank, not by its code.
        if (jsonText.isBlank()) {
            SeldaroLogger.e("DeliveryTrackingNetwork", "listByOrder: blank response")
            onResult(null) // blank body → null
            return
        }
        SeldaroLogger.d("DeliveryTrackingNetwork", "listByOrder: success")
        // Past this check a literal JSON null decodes through the nullable serializer to a null
        // result with no error logged.
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("DeliveryTrackingNetwork", "listByOrder: HTTP ${response.status.value}")
            onResult(null)
            return
        }

        // Decode to the typed @Serializable response.
        val decoded = json.decodeFromString(DeliveryTrackingListResponse.serializer().nullable, jsonText)
        resultSent = true
        onResult(decoded)
    } catch (ce: CancellationException) {
        // Re-throw cancellation so the coroutine unwinds correctly.
        throw ce
    } catch (e: Throwable) {
        // The cancellation catch above must stay first, or this catch would swallow cancellation
        // and report null.
        if (resultSent) throw e
        SeldaroLogger.e("DeliveryTrackingNetwork", "listByOrder failed: ${e.message}", e)
        // Report failure as null rather than throwing.
        onResult(null)
    }
}
