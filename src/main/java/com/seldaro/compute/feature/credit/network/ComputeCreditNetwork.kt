/*
 * Sends compute credit balance and ledger requests as JSON POSTs to endpoints under "/api/compute"
 * and returns the decoded responses in two ways. The callback methods go through `call`, which
 * turns every non-cancellation failure into onResult(null). The `*Async` methods go through
 * `executeAsync`, which maps each kind of failure to a specific ApiError inside a Result. Both
 * helpers mint a new idempotency key on each invocation, so calling a method again to retry sends
 * a different key. `shared()` resolves the instance from the global Koin container, so Koin must
 * be started and must have a definition for this class first.
 */
package com.seldaro.compute.feature.credit.network

import com.seldaro.compute.feature.credit.model.ListCreditLedgerRequest
import com.seldaro.compute.feature.credit.model.ListCreditLedgerResponse
import com.seldaro.compute.feature.credit.model.RetrieveCreditBalanceRequest
import com.seldaro.compute.feature.credit.model.RetrieveCreditBalanceResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.seldaroClient
import com.seldaro.core.network.rest.readCappedResponseBody

import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException

import org.koin.mp.KoinPlatform

/**
 * Concrete Network Layer for the Compute Credit Controller. Two result
 * delivery styles are exposed:
 *
 * 1. Callback style ([IComputeCreditNetwork]) — `(T?) -> Unit`
 *    callback pattern.
 *
 * 2. `*Async` ([retrieveBalanceAsync], [listLedgerAsync]) — uniform
 *    `Result<T>` returns so callers can use `map`, `fold`,
 *    `onSuccess`, `onFailure`, etc.
 *
 * Every request carries a freshly-minted `Idempotency-Key` header,
 * generated via [com.seldaro.core.network.IdempotencyKey].
 */
internal class ComputeCreditNetwork : BaseNetwork(), IComputeCreditNetwork {

    // MARK: - Callback-style

    override suspend fun retrieveBalance(
        request: RetrieveCreditBalanceRequest,
        onResult: (RetrieveCreditBalanceResponse?) -> Unit
    ) {
        // The base "/api/compute" and this path are joined by getRestApiEndPointFor, and `label`
        // is only used in the failure log line.
        call(
            path = "/credits/balance",
            request = request,
            onResult = onResult,
            label = "retrieveBalance",
        )
    }

    override suspend fun listLedger(
        request: ListCreditLedgerRequest,
        onResult: (ListCreditLedgerResponse?) -> Unit
    ) {
        // RESP is inferred from the type of onResult, so the response body is decoded as
        // ListCreditLedgerResponse.
        call(
            path = "/credits/ledger",
            request = request,
            onResult = onResult,
            label = "listLedger",
        )
    }

    // MARK: - Async (Result<T>) — uniform shape

    /**
     * Async variant of `retrieveBalance` that returns a Kotlin [Result]
     * rather than calling back.
     */
    suspend fun retrieveBalanceAsync(
        request: RetrieveCreditBalanceRequest
    ): Result<RetrieveCreditBalanceResponse> =
        executeAsync(
            path = "/credits/balance",
            request = request,
            operationName = "retrieveBalance"
        )

    /**
     * Async variant of `listLedger` that returns a Kotlin [Result].
     */
    suspend fun listLedgerAsync(
        request: ListCreditLedgerRequest
    ): Result<ListCreditLedgerResponse> =
        executeAsync(
            path = "/credits/ledger",
            request = request,
            operationName = "listLedger"
        )

    // MARK: - Async helper

    private suspend inline fun <reified REQ, reified RESP> executeAsync(
        path: String,
        request: REQ,
        operationName: String
    ): Result<RESP> {
        // The key is minted once per executeAsync call, so every attempt is a separate request to
        // the server.
        val idempotencyKey = IdempotencyKey.fresh()
        val decoder = decoder

        return try {
            val client = seldaroClient
            // Unlike `call`, the URL is built inside the try, so a configuration exception comes
            // back as a network_error failure through the Throwable clause instead of propagating.
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/compute", path
            )
            val httpResponse = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = httpResponse.status.value
            // The body is read before the status check so that error responses can pass their text
            // to apiErrorForErrorBody.
            val readResult = readCappedResponseBody(httpResponse, TAG, operationName)
            // The `return` inside getOrElse leaves executeAsync itself, which is allowed because
            // getOrElse is inline; a failed body read is returned unchanged.
            val text = readResult.getOrElse { return Result.failure(it) }
            // A non-2xx status is classified before any decoding, so a 404 with a JSON body
            // becomes apiErrorForErrorBody(404, text) and is never parsed as RESP.
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$operationName: HTTP error ($status)")
                Result.failure(apiErrorForErrorBody(status, text))
            } else if (text.isBlank()) {
                // A 2xx with an empty or whitespace-only body, such as a 204, fails as
                // empty_response and keeps the status.
                SeldaroLogger.e(TAG, "$operationName: blank response body")
                Result.failure(
                    ApiError.Server(
                        "empty_response",
                        "Server returned empty response",
                        status,
                    )
                )
            } else {
                try {
                    val parsed = decoder.decodeFromString<RESP>(text)
                    SeldaroLogger.d(TAG, "$operationName: success")
                    Result.success(parsed)
                } catch (e: CancellationException) {
                    // CancellationException is itself an Exception, so without this rethrow a
                    // cancelled coroutine would be reported as decode_error.
                    throw e
                } catch (e: Exception) {
                    // 2xx but body didn't match the expected schema;
                    // surfaced as decode_error with the HTTP status.
                    SeldaroLogger.e(
                        TAG,
                        "$operationName: 2xx body failed to decode: ${e.message}",
                        e,
                    )
                    // A 2xx body that does not match RESP's schema fails as decode_error with the
                    // real status attached.
                    Result.failure(
                        ApiError.Server(
                            "decode_error",
                            "Response could not be decoded: ${e.message}",
                            status,
                        )
                    )
                }
            }
        } catch (e: CancellationException) {
            // The outer clauses are ordered specific to general, and cancellation must come first
            // or the Throwable clause would swallow it.
            throw e
        } catch (e: ResponseException) {
            // Map the server's error envelope to an ApiError.
            Result.failure(apiErrorForResponseException(e, TAG, operationName))
        } catch (e: HttpRequestTimeoutException) {
            // This clause sits ahead of the IOException clause, so a timeout that is also an
            // IOException is still reported as Timeout.
            SeldaroLogger.e(TAG, "$operationName timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Raw I/O failures that surface as IOException.
            SeldaroLogger.e(TAG, "$operationName I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    "network_error",
                    e.message ?: "Network I/O error",
                    e,
                )
            )
        } catch (e: Throwable) {
            // This is the catch-all, so a configuration error or any other unexpected throwable
            // also becomes network_error.
            SeldaroLogger.e(TAG, "$operationName failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    "network_error",
                    e.message ?: "Network request failed",
                    e,
                )
            )
        }
    }

    // MARK: - Callback-style call helper

    private suspend inline fun <reified REQ, reified RESP> call(
        path: String,
        request: REQ,
        crossinline onResult: (RESP?) -> Unit,
        label: String
    ) {
        // The URL is built outside the try, so an exception from SeldaroConfig reaches the caller
        // instead of producing onResult(null).
        val url = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/compute", path
        )

        // The variable is declared outside the try so that onResult(parsed) runs after it; an
        // exception thrown by the caller's callback therefore propagates instead of causing a
        // second onResult(null).
        var parsed: RESP? = null
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val client = seldaroClient
            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val text = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "shared: HTTP ${response.status.value}")
                // Non-2xx, blank body and exceptions all produce null, so a callback caller cannot
                // tell which one happened.
                onResult(null)
                return
            } else if (text.isBlank()) {
                onResult(null)
                return
            } else {
                val decoder = decoder
                // Decoding as nullable RESP means a literal JSON null body also reaches onResult
                // as null.
                parsed = decoder.decodeFromString<RESP?>(text)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$label failed: ${e.message}", e)
            // Decode errors also land here, because decodeFromString runs inside this try.
            onResult(null)
            return
        }
        // This is reached only on a successful decode; every other path has already called
        // onResult(null) and returned.
        onResult(parsed)
    }

    companion object {
        private const val TAG = "ComputeCreditNetwork"

        /**
         * Shared instance resolved from the Koin graph.
         */
        fun shared(): ComputeCreditNetwork {
            // The instance comes from the global Koin context, and get() throws if Koin is not
            // started or this type has no definition.
            return KoinPlatform.getKoin().get()
        }
    }
}
