/*
 * Fetches the multi-currency configuration for a business by posting a JSON request with a fresh
 * idempotency key. The decoded config goes to the callback, or null when the body is blank, the
 * status is not a success or a step throws. Here the success callback runs inside the try block. A
 * flag keeps an exception thrown by that callback apart from a failure of the request itself.
 */
package com.seldaro.commerce.feature.currency.exchange.network

import com.seldaro.core.feature.currency.exchange.network.GetMultiCurrencyConfigRequest
import com.seldaro.core.feature.currency.exchange.network.MultiCurrencyConfigResponse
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

internal suspend fun CurrencyExchangeCommerceNetwork.sendGetConfig(
    businessId: String,
    onResult: (MultiCurrencyConfigResponse?) -> Unit,
) {
    // Becomes true just before the success callback. If that callback then throws, the catch
    // rethrows instead of calling onResult(null) a second time.
    var delivered = false
    try {
        val base = GetMultiCurrencyConfigRequest(businessId)
        val idempotencyKey = IdempotencyKey.fresh()

        val response: HttpResponse = seldaroClient.post(url("config/get")) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(json.encodeToString(GetMultiCurrencyConfigRequest.serializer(), base))
        }
        val body = response.bodyAsText()

        // Checked before the status, so an error response with an empty body is logged as empty
        // rather than with its HTTP code.
        if (body.isBlank()) {
            SeldaroLogger.e("CurrencyExchangeCommerceNetwork", "getConfig: empty response")
            onResult(null)
            return
        }

        if (!response.status.isSuccess()) {
            SeldaroLogger.e("CurrencyExchangeCommerceNetwork", "getConfig: HTTP ${response.status.value}")
            onResult(null)
            return
        }

        // A literal JSON null body decodes to a null config instead of failing.
        val entity = json.decodeFromString(
            MultiCurrencyConfigResponse.serializer().nullable,
            body,
        )
        delivered = true
        onResult(entity)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so it is never reported as a failed fetch.
        throw e
    } catch (e: Throwable) {
        if (delivered) throw e
        SeldaroLogger.e("CurrencyExchangeCommerceNetwork", "getConfig failed: ${e.message}", e)
        onResult(null)
    }
}
