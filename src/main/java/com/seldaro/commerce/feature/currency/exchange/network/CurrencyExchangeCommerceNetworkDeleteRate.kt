/*
 * Posts a JSON delete request for one exchange rate id, with a fresh idempotency key, and passes
 * the decoded response to the callback. A blank body, a non-success status or any thrown error
 * passes null instead. Coroutine cancellation is rethrown rather than reported.
 */
package com.seldaro.commerce.feature.currency.exchange.network

import com.seldaro.core.feature.currency.exchange.network.DeleteExchangeRateRequest
import com.seldaro.core.feature.currency.exchange.network.DeleteExchangeRateResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import kotlinx.coroutines.CancellationException
import kotlinx.serialization.builtins.nullable

internal suspend fun CurrencyExchangeCommerceNetwork.sendDeleteRate(
    id: String,
    onResult: (DeleteExchangeRateResponse?) -> Unit,
) {
    // Set only by a successful decode. The callback is invoked after the try block, so an
    // exception it throws on the success path reaches the caller instead of being caught and
    // turned into a second null result.
    var entity: DeleteExchangeRateResponse? = null
    try {
        val base = DeleteExchangeRateRequest(id)
        val idempotencyKey = IdempotencyKey.fresh()

        val response: HttpResponse = seldaroClient.post(url("rate/delete")) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(json.encodeToString(DeleteExchangeRateRequest.serializer(), base))
        }
        val body = response.bodyAsText()

        // This check runs before the status check, so a failing response with an empty body is
        // logged as empty rather than with its HTTP code.
        if (body.isBlank()) {
            SeldaroLogger.e("CurrencyExchangeCommerceNetwork", "deleteRate: empty response")
            onResult(null)
            return
        }

        if (!response.status.isSuccess()) {
            SeldaroLogger.e("CurrencyExchangeCommerceNetwork", "deleteRate: HTTP ${response.status.value}")
            onResult(null)
            return
        }

        // The nullable serializer makes a literal JSON null body decode to a null entity instead
        // of throwing.
        entity = json.decodeFromString(
            DeleteExchangeRateResponse.serializer().nullable,
            body,
        )
    } catch (e: CancellationException) {
        // Rethrown so cancelling the coroutine is not swallowed and reported as a failed delete.
        throw e
    } catch (e: Throwable) {
        // Catches network and serialization errors alike and reports them as a null result.
        SeldaroLogger.e("CurrencyExchangeCommerceNetwork", "deleteRate failed: ${e.message}", e)
        onResult(null)
        return
    }
    onResult(entity)
}
