/*
 * Sends exchange-rate and multi-currency-config requests to the REST endpoint and reports each
 * outcome through a callback instead of a return value. Every public method returns at once after
 * launching a coroutine on Dispatchers.Default in a new CoroutineScope. getRate and listRates
 * build their own request body, the create, update and convert calls pass a prebuilt request and
 * its serializers to the shared post helper, and deleteRate and getConfig hand off to
 * sendDeleteRate and sendGetConfig. The posting paths follow one order: encode the body, POST with
 * a fresh Idempotency-Key, read the text, reject a blank body, then a non-success status, then
 * decode. The only state the calls share is the injected json instance and baseUrl.
 */
package com.seldaro.commerce.feature.currency.exchange.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.currency.exchange.event.CurrencyExchangeEvent
import com.seldaro.core.feature.currency.exchange.network.ConvertCurrencyRequest
import com.seldaro.core.feature.currency.exchange.network.ConvertCurrencyResponse
import com.seldaro.core.feature.currency.exchange.network.CreateExchangeRateRequest
import com.seldaro.core.feature.currency.exchange.network.CreateMultiCurrencyConfigRequest
import com.seldaro.core.feature.currency.exchange.network.DeleteExchangeRateResponse
import com.seldaro.core.feature.currency.exchange.network.ExchangeRateListResponse
import com.seldaro.core.feature.currency.exchange.network.ExchangeRateResponse
import com.seldaro.core.feature.currency.exchange.network.GetExchangeRateRequest
import com.seldaro.core.feature.currency.exchange.network.ListExchangeRatesRequest
import com.seldaro.core.feature.currency.exchange.network.MultiCurrencyConfigResponse
import com.seldaro.core.feature.currency.exchange.network.UpdateExchangeRateRequest
import com.seldaro.core.feature.currency.exchange.network.UpdateMultiCurrencyConfigRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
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
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

/**
 * Network client for exchange rates. Each call POSTs a JSON body and runs
 * in its own coroutine.
 *
 * Errors are swallowed and surface as null via onResult.
 */
internal class CurrencyExchangeCommerceNetwork(
    internal val json: Json = AppJson.json,
    private val baseUrl: String = SeldaroConfig.shared().getRestApiEndPointFor(CurrencyExchangeEvent.api)
) : ICurrencyExchangeCommerceNetwork {

    /**
     * Joins baseUrl and path by plain concatenation with no separator added, so with relative
     * paths such as "rate/get" the result is only well formed if baseUrl already ends with the
     * separator they need.
     */
    internal fun url(path: String): String = baseUrl + path

    override fun getRate(fromCurrency: String, toCurrency: String, onResult: (ExchangeRateResponse?) -> Unit) {
        CoroutineScope(Dispatchers.Default).launch {
            // Set just before onResult receives decoded data; the catch block uses it to tell an
            // exception thrown by the callback itself, which is rethrown, from a failure of the
            // request, which is reported as null, so a delivered result is not followed by a
            // second onResult(null).
            var delivered = false
            try {
                val request = GetExchangeRateRequest(fromCurrency, toCurrency)
                val idempotencyKey = IdempotencyKey.fresh() // Fresh key for every call
                val response = seldaroClient.post(url("rate/get")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(GetExchangeRateRequest.serializer(), request))
                }

                val responseText = response.bodyAsText()

                // The blank-body check runs before the status check, so a 500 with an empty body
                // is logged as "getRate: empty response" rather than "HTTP 500"; both paths
                // deliver null.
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

                // With the nullable serializer a body that is the JSON literal null is delivered
                // as a null result, which the caller cannot tell from a failure; malformed JSON
                // throws here, before delivered is set, and reaches onResult as null through the
                // catch.
                val data = json.decodeFromString(
                    ExchangeRateResponse.serializer().nullable,
                    responseText
                )
                delivered = true
                onResult(data)

            } catch (e: Throwable) {
                if (delivered) throw e
                // Rethrowing cancellation lets the coroutine end as cancelled instead of calling
                // onResult(null).
                if (e is kotlinx.coroutines.CancellationException) throw e
                SeldaroLogger.e("CurrencyExchangeCommerceNetwork", "getRate failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

    override fun listRates(baseCurrency: String?, onResult: (ExchangeRateListResponse?) -> Unit) {
        CoroutineScope(Dispatchers.Default).launch {
            var delivered = false
            try {
                // A null baseCurrency is passed to the request as an empty string.
                val request = ListExchangeRatesRequest(baseCurrency = baseCurrency ?: "")
                val idempotencyKey = IdempotencyKey.fresh() // Fresh key for every call
                val response = seldaroClient.post(url("rate/list")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(ListExchangeRatesRequest.serializer(), request))
                }

                val responseText = response.bodyAsText()

                // Same order as getRate: blank body first, then status, then decoding into the
                // list response.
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
                delivered = true
                onResult(data)

            } catch (e: Throwable) {
                if (delivered) throw e
                if (e is kotlinx.coroutines.CancellationException) throw e
                SeldaroLogger.e("CurrencyExchangeCommerceNetwork", "listRates failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

    /**
     * The first argument only labels log lines; the second, CurrencyExchangeEvent.createRate, is
     * the path appended to baseUrl, and the same pattern holds for updateRate, createConfig,
     * updateConfig and convert.
     */
    override fun createRate(request: CreateExchangeRateRequest, onResult: (ExchangeRateResponse?) -> Unit) =
        post("createRate", CurrencyExchangeEvent.createRate, request, CreateExchangeRateRequest.serializer(), ExchangeRateResponse.serializer(), onResult)

    override fun updateRate(request: UpdateExchangeRateRequest, onResult: (ExchangeRateResponse?) -> Unit) =
        post("updateRate", CurrencyExchangeEvent.updateRate, request, UpdateExchangeRateRequest.serializer(), ExchangeRateResponse.serializer(), onResult)

    /**
     * Only launches the coroutine; building and sending the request and calling onResult are left
     * to sendDeleteRate.
     */
    override fun deleteRate(id: String, onResult: (DeleteExchangeRateResponse?) -> Unit) {
        CoroutineScope(Dispatchers.Default).launch { sendDeleteRate(id, onResult) }
    }

    /**
     * Like deleteRate, this only launches the coroutine and leaves the work with businessId to
     * sendGetConfig.
     */
    override fun getConfig(businessId: String, onResult: (MultiCurrencyConfigResponse?) -> Unit) {
        CoroutineScope(Dispatchers.Default).launch { sendGetConfig(businessId, onResult) }
    }

    override fun createConfig(request: CreateMultiCurrencyConfigRequest, onResult: (MultiCurrencyConfigResponse?) -> Unit) =
        post("createConfig", CurrencyExchangeEvent.createConfig, request, CreateMultiCurrencyConfigRequest.serializer(), MultiCurrencyConfigResponse.serializer(), onResult)

    override fun updateConfig(request: UpdateMultiCurrencyConfigRequest, onResult: (MultiCurrencyConfigResponse?) -> Unit) =
        post("updateConfig", CurrencyExchangeEvent.updateConfig, request, UpdateMultiCurrencyConfigRequest.serializer(), MultiCurrencyConfigResponse.serializer(), onResult)

    override fun convert(request: ConvertCurrencyRequest, onResult: (ConvertCurrencyResponse?) -> Unit) =
        post("convert", CurrencyExchangeEvent.convert, request, ConvertCurrencyRequest.serializer(), ConvertCurrencyResponse.serializer(), onResult)

    /**
     * The getRate flow for a prebuilt request: POSTs it to [path] with a fresh Idempotency-Key and
     * hands onResult the decoded body, or null for a blank body, a failed status or any error
     * other than cancellation.
     */
    private fun <Req, Res : Any> post(
        caller: String,
        path: String,
        request: Req,
        requestSerializer: KSerializer<Req>,
        responseSerializer: KSerializer<Res>,
        onResult: (Res?) -> Unit,
    ) {
        // Each call gets its own CoroutineScope and the Job from launch is not kept, so a caller
        // cannot cancel an in-flight request through this class.
        CoroutineScope(Dispatchers.Default).launch {
            var delivered = false
            try {
                // A new key per invocation means calling createRate twice with an equal request
                // sends two different Idempotency-Key values.
                val idempotencyKey = IdempotencyKey.fresh()
                val response = seldaroClient.post(url(path)) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(requestSerializer, request))
                }
                val responseText = response.bodyAsText()
                if (responseText.isBlank()) {
                    SeldaroLogger.e("CurrencyExchangeCommerceNetwork", "$caller: empty response")
                    onResult(null)
                    return@launch
                }
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("CurrencyExchangeCommerceNetwork", "$caller: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                // The Res : Any bound is what allows responseSerializer.nullable, whose
                // KSerializer<Res?> matches onResult's parameter type.
                val decoded = json.decodeFromString(responseSerializer.nullable, responseText)
                delivered = true
                onResult(decoded)
            } catch (e: Throwable) {
                if (delivered) throw e
                if (e is kotlinx.coroutines.CancellationException) throw e
                // The caller label makes the log read, for example, "convert failed: " followed by
                // the exception message, with the exception attached.
                SeldaroLogger.e("CurrencyExchangeCommerceNetwork", "$caller failed: ${e.message}", e)
                onResult(null)
            }
        }
    }
}
