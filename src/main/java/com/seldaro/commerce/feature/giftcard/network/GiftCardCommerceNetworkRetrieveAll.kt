/*
 * Sends the gift-card `retrieve_all` request as a JSON POST with a fresh idempotency key and hands
 * the decoded list, or null, to the callback. A blank body, a non-success status, a decoding error
 * or any other thrown error all end in `onResult(null)` after an error log. Cancellation is
 * rethrown instead, so a cancelled coroutine never reaches the callback through the catch block.
 */
package com.seldaro.commerce.feature.giftcard.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.giftcard.network.GiftCardListResponse
import com.seldaro.core.feature.giftcard.network.RetrieveAllGiftCardsRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable

/**
 * Выполняет POST `retrieve_all` и передаёт в [onResult] разобранный список или `null` при ошибке.
 */
internal suspend fun GiftCardCommerceNetwork.retrieveAllInternal(
    request: RetrieveAllGiftCardsRequest,
    onResult: (GiftCardListResponse?) -> Unit
) {
    val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/giftcard", "/retrieve_all")
    try {
        // A new key is generated on every call, so calling this function again sends a new key
        // rather than repeating the earlier one.
        val idempotencyKey = IdempotencyKey.fresh()
        val response = seldaroClient.post(endpoint) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        val body = response.bodyAsText()
        // This check runs before the status check, so an error status with an empty body is logged
        // as a missing payload, not as an HTTP code.
        if (body.isBlank()) {
            SeldaroLogger.e("GiftCardCommerceNetwork", "retrieveAll: null response or payload")
            onResult(null)
            return
        }

        SeldaroLogger.d("GiftCardCommerceNetwork", "retrieveAll: success")
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("GiftCardCommerceNetwork", "retrieveAll: HTTP ${response.status.value}")
            onResult(null)
            return
        }

        // With the nullable serializer, a literal JSON `null` body decodes to null. Malformed JSON
        // throws and is handled by the catch block below.
        onResult(json.decodeFromString(GiftCardListResponse.serializer().nullable, body))
    } catch (e: Throwable) {
        // Rethrowing keeps structured cancellation intact; otherwise a cancelled caller would also
        // get a null result.
        if (e is CancellationException) throw e
        SeldaroLogger.e("GiftCardCommerceNetwork", "retrieveAll failed: ${e.message}", e)
        onResult(null)
    }
}
