package com.seldaro.commerce.feature.currency.exchange.network

import com.seldaro.core.feature.currency.exchange.network.ExchangeRateListResponse
import com.seldaro.core.feature.currency.exchange.network.ExchangeRateResponse
import com.seldaro.core.feature.currency.exchange.network.GetExchangeRateRequest
import com.seldaro.core.feature.currency.exchange.network.ListExchangeRatesRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.getSeldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

/**
 * Network client for exchange rates. Each call POSTs a JSON body and runs
 * in its own coroutine.
 *
 * Errors are swallowed and surface as null via onResult.
 */
class CurrencyExchangeCommerceNetwork(
    private val json: Json,
    private val baseUrl: String
) {

    /**
     * Plain concatenation with no separator added, so baseUrl must end with "/". For example, a
     * base of "/api/" gives "/api/rate/get".
     */
    private fun url(path: String): String = baseUrl + path

    fun getRate(fromCurrency: String, toCurrency: String, onResult: (ExchangeRateResponse?) -> Unit) {
        // Returns at once. onResult is invoked later on a Dispatchers.Default worker thread, so
        // callers that update UI must switch threads themselves.
        CoroutineScope(Dispatchers.Default).launch {
            try {
                val request = GetExchangeRateRequest(fromCurrency, toCurrency)
                val idempotencyKey = IdempotencyKey.fresh() // Fresh key for every call
                val response = getSeldaroClient().post(url("rate/get")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(GetExchangeRateRequest.serializer(), request))
                }

                val responseText = response.bodyAsText()

                // Checked before the status, so an error response with an empty body is logged as
                // "empty response" rather than by its HTTP code. Either way onResult gets null.
                if (responseText.isBlank()) {
                    SeldaroLogger.e("CurrencyExchangeCommerceNetwork", "getRate: empty response")
                    onResult(null)
                    return@launch
                }

                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("CurrencyExchangeCommerceNetwork", "getRate: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }

                // The nullable serializer lets a literal JSON null body decode to null, which
                // reaches onResult just as a failure would.
                val data = json.decodeFromString(
                    ExchangeRateResponse.serializer().nullable,
                    responseText
                )
                onResult(data)

            } catch (e: Throwable) {
                // Rethrown so a cancelled coroutine ends without calling onResult. Every other
                // Throwable, including decode errors, is turned into a null result.
                if (e is kotlinx.coroutines.CancellationException) throw e
                SeldaroLogger.e("CurrencyExchangeCommerceNetwork", "getRate failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

    fun listRates(baseCurrency: String?, onResult: (ExchangeRateListResponse?) -> Unit) {
        CoroutineScope(Dispatchers.Default).launch {
            try {
                // A null base currency is sent as an empty string, not left out of the body.
                val request = ListExchangeRatesRequest(baseCurrency = baseCurrency ?: "")
                val idempotencyKey = IdempotencyKey.fresh() // Fresh key for every call
                val response = getSeldaroClient().post(url("rate/list")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(ListExchangeRatesRequest.serializer(), request))
                }

                val responseText = response.bodyAsText()

                if (responseText.isBlank()) {
                    SeldaroLogger.e("CurrencyExchangeCommerceNetwork", "listRates: empty response")
                    onResult(null)
                    return@launch
                }

                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("CurrencyExchangeCommerceNetwork", "listRates: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }

                val data = json.decodeFromString(
                    ExchangeRateListResponse.serializer().nullable,
                    responseText
                )
                onResult(data)

            } catch (e: Throwable) {
                if (e is kotlinx.coroutines.CancellationException) throw e
                SeldaroLogger.e("CurrencyExchangeCommerceNetwork", "listRates failed: ${e.message}", e)
                onResult(null)
            }
        }
    }
}
