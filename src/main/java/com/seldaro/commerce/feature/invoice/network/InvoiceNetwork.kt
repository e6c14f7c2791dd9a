/*
 * Sends invoice lookups to a REST backend as JSON POST requests and turns the replies into
 * RetrieveInvoiceResponse or RetrieveSingleInvoiceResponse values. Every method takes the same
 * path: it resolves the endpoint from SeldaroConfig, attaches a key from IdempotencyKey.fresh(),
 * executes the request through the shared seldaroClient, reads the body, checks the status and
 * whether the body is blank, and then decodes with the shared json instance. The callback methods
 * fold every failure into a null result. The Async methods return a Result that carries an
 * ApiError. The class holds no mutable state between calls.
 */
package com.seldaro.commerce.feature.invoice.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.invoice.network.RetrieveInvoiceRequest
import com.seldaro.core.feature.invoice.network.RetrieveInvoiceResponse
import com.seldaro.core.feature.invoice.network.RetrieveSingleInvoiceRequest
import com.seldaro.core.feature.invoice.network.RetrieveSingleInvoiceResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.serialization.builtins.nullable

import org.koin.mp.KoinPlatform

/**
 * Ktor implementation of [IInvoiceNetwork].
 *
 * Resolved from Koin via `InvoiceNetwork.shared()`.
 */
class InvoiceNetwork : IInvoiceNetwork {

    /**
     * The one decoder used by every method here, so its configuration in AppJson decides how
     * strictly both invoice response types are parsed.
     */
    val json = AppJson.json

    /**
     * Callback form. onResult gets the decoded response or null. Null covers a blank body, a
     * non-2xx status, a body that is the JSON literal null, a decode failure and any transport
     * error, so callers cannot tell these cases apart.
     */
    override suspend fun retrieve(
        request: RetrieveInvoiceRequest,
        onResult: (RetrieveInvoiceResponse?) -> Unit
    ) {
        // This call sits outside the try, so a failure while resolving the endpoint reaches the
        // caller as an exception, not as a null result.
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
            INVOICE_API,
            INVOICE_ENDPOINT_KEY
        )
        try {
            // A new key is taken on every call of retrieve, so calling the method again sends a
            // different key rather than repeating the earlier one.
            val idempotencyKey = IdempotencyKey.fresh()
            // setBody passes the request object to the client, which must be able to serialise it
            // as the JSON declared by the contentType call above.
            val response = seldaroClient.preparePost {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.execute()

            // bodyAsText reads the whole body with no size limit. The Async methods read through
            // readCappedResponseBody instead.
            val body = response.bodyAsText()
            // The body is checked for blankness before the status is checked. For example, a 500
            // with an empty body is logged here as a missing payload, not as an HTTP error.
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "retrieve: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "retrieve: success")
            // For example, a 404 whose body is a JSON error object ends here with null, and the
            // error text is dropped.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable serializer lets a body of exactly null decode to a null response
            // without throwing. Malformed JSON still throws and is handled by the catch below.
            onResult(json.decodeFromString(RetrieveInvoiceResponse.serializer().nullable, body))
        } catch (e: Throwable) {
            // Re-throw cancellation so structured coroutine concurrency keeps working.
            if (e is CancellationException) throw e
            // Any other Throwable, including a decode failure, is logged with its stack trace and
            // reported as null. If onResult itself throws inside the try, it is called again here
            // with null.
            SeldaroLogger.e(TAG, "retrieve failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Same request and endpoint as retrieve, but onResult also gets a string. It is the raw body
     * on every path that received a response, blank and non-2xx ones included, or an error text
     * when an exception is caught.
     */
    override suspend fun retrieveInvoice(
        request: RetrieveInvoiceRequest,
        onResult: (RetrieveInvoiceResponse?, String?) -> Unit
    ) {
        // This is resolved before the try so the catch block can append it to the error text. If
        // resolution fails, the exception goes straight to the caller.
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(INVOICE_API, INVOICE_ENDPOINT_KEY)
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.preparePost {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.execute()
            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "retrieveInvoice: null response or payload")
                // The second argument is the blank body itself, not null, so callers looking for a
                // message should test it for blankness.
                onResult(null, body)
                return
            }
            SeldaroLogger.d(TAG, "retrieveInvoice: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "retrieveInvoice: HTTP ${response.status.value}")
                // For example, a 400 reply with a JSON error body passes null together with that
                // JSON text, and the caller must interpret it.
                onResult(null, body)
                return
            }
            // The raw body is passed with the decoded value even on success, so a caller can keep
            // or log exactly what the server sent.
            onResult(json.decodeFromString(RetrieveInvoiceResponse.serializer().nullable, body), body)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "retrieveInvoice failed: ${e.message}", e)
            // Example: an exception whose message is "timeout" produces "timeout [endpoint]". An
            // exception with no message produces "Unknown error [endpoint]", where endpoint is the
            // resolved value.
            onResult(null, "${e.message ?: "Unknown error"} [$endpoint]")
        }
    }

    /**
     * Posts a RetrieveSingleInvoiceRequest to the endpoint registered under
     * RETRIEVE_SINGLE_INVOICE_ENDPOINT_KEY and decodes a RetrieveSingleInvoiceResponse. The
     * null-on-any-failure contract is the same as in retrieve.
     */
    override suspend fun retrieveSingle(
        request: RetrieveSingleInvoiceRequest,
        onResult: (RetrieveSingleInvoiceResponse?) -> Unit
    ) {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
            INVOICE_API,
            RETRIEVE_SINGLE_INVOICE_ENDPOINT_KEY
        )
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.preparePost {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.execute()

            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "retrieveSingle: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "retrieveSingle: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "retrieveSingle: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // As in retrieve, a body that is the JSON literal null gives a null result rather than
            // a decode error.
            onResult(json.decodeFromString(RetrieveSingleInvoiceResponse.serializer().nullable, body))
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "retrieveSingle failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Sends the same request type to the same endpoint as retrieve and decodes the same response
     * type. The page to fetch travels inside the request body, and the method reads request.page
     * only for its log line.
     */
    override suspend fun fetchPaginated(
        request: RetrieveInvoiceRequest,
        onResult: (RetrieveInvoiceResponse?) -> Unit
    ) {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
            INVOICE_API,
            INVOICE_ENDPOINT_KEY
        )
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.preparePost {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.execute()

            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "fetchPaginated: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "fetchPaginated page=${request!!.page}: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "fetchPaginated: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            onResult(json.decodeFromString(RetrieveInvoiceResponse.serializer().nullable, body))
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "fetchPaginated failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Suspend variant of [retrieve] that returns a [Result]. The
     * legacy [retrieve] callback overload still works (collapses
     * errors into null).
     *
     * Surfaces:
     *   · [ApiError.Server] for a blank or undecodable 2xx body.
     *   · [ApiError.Timeout] for request timeouts.
     *   · [ApiError.Network] for I/O and other transport failures.
     * Non-2xx statuses and [ResponseException]s are mapped by the shared
     * REST error helpers.
     */
    suspend fun retrieveAsync(request: RetrieveInvoiceRequest?): Result<RetrieveInvoiceResponse> {
        // op names the operation in every log message and is passed, together with tag, to
        // readCappedResponseBody and apiErrorForResponseException.
        val tag = TAG
        val op = "retrieve"
        // The key is created before the try, so a failure in IdempotencyKey.fresh() propagates to
        // the caller. Endpoint resolution below is inside the try, so its failures come back as
        // ApiError values, unlike in the callback forms.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                INVOICE_API,
                INVOICE_ENDPOINT_KEY
            )
            val response = seldaroClient.preparePost {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.execute()
            // The status is captured before the body is read so every ApiError built below carries
            // it. For example, a decode failure on a 200 reply reports httpCode = 200.
            val status = response.status.value
            // getOrElse is inline, so the return inside its lambda leaves retrieveAsync and hands
            // the read failure back unchanged instead of wrapping it.
            val rawBody = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }

            // Here the status is checked before blankness, the reverse of the callback methods. A
            // 503 with an empty body goes to apiErrorForErrorBody(503, "") and does not become
            // empty_response.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, rawBody))
            }
            // Reached only for 2xx codes. For example, a 204 with an empty body yields
            // ApiError.Server with code empty_response and httpCode 204.
            if (rawBody.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = status)
                )
            }
            try {
                // The serializer here is not nullable, so a body of exactly null throws and
                // becomes decode_error instead of a null success.
                val decoded = json.decodeFromString(RetrieveInvoiceResponse.serializer(), rawBody)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = status
                    )
                )
            }
        } catch (e: CancellationException) {
            // This branch must stay first. Otherwise the final Throwable branch would report a
            // cancellation as a network failure and the coroutine would not stop.
            throw e
        } catch (e: ResponseException) {
            // Reached only when the client itself throws for a non-2xx status, as Ktor does with
            // expectSuccess enabled. Otherwise the isSuccess check above handles such statuses.
            Result.failure(e.apiErrorForResponseException(tag, op))
        } catch (e: HttpRequestTimeoutException) {
            // This branch is kept ahead of the IOException branch because Ktor's timeout exception
            // is an IOException. Placed after it, a timeout would be reported as ApiError.Network.
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            // Any failure not matched above, including one thrown while resolving the endpoint,
            // becomes ApiError.Network. A fallback message is used when the exception has none.
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

    /**
     * Suspend variant of [retrieveInvoice] that returns a [Result]. The
     * legacy [retrieveInvoice] callback overload still works.
     *
     * Surfaces:
     *   · [ApiError.Server] for a blank or undecodable 2xx body.
     *   · [ApiError.Timeout] for request timeouts.
     *   · [ApiError.Network] for I/O and other transport failures.
     * Non-2xx statuses and [ResponseException]s are mapped by the shared
     * REST error helpers.
     */
    suspend fun retrieveInvoiceAsync(request: RetrieveInvoiceRequest?): Result<RetrieveInvoiceResponse> {
        val tag = TAG
        // Apart from op, this method follows retrieveAsync step for step. A change to the error
        // mapping must be repeated in every Async method to keep their ApiError results
        // consistent.
        val op = "retrieveInvoice"
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                INVOICE_API,
                INVOICE_ENDPOINT_KEY
            )
            val response = seldaroClient.preparePost {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.execute()
            val status = response.status.value
            // As in every Async method, a failed capped read is returned as is, before the status
            // is examined.
            val rawBody = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                // The raw error body is passed to the shared helper, so any server-supplied error
                // details there can reach the resulting ApiError.
                return Result.failure(apiErrorForErrorBody(status, rawBody))
            }
            if (rawBody.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = status)
                )
            }
            try {
                val decoded = json.decodeFromString(RetrieveInvoiceResponse.serializer(), rawBody)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = status
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

    /**
     * Suspend variant of [retrieveSingle] that returns a [Result]. The
     * legacy [retrieveSingle] callback overload still works.
     *
     * Surfaces:
     *   · [ApiError.Server] for a blank or undecodable 2xx body.
     *   · [ApiError.Timeout] for request timeouts.
     *   · [ApiError.Network] for I/O and other transport failures.
     * Non-2xx statuses and [ResponseException]s are mapped by the shared
     * REST error helpers.
     */
    suspend fun retrieveSingleAsync(request: RetrieveSingleInvoiceRequest?): Result<RetrieveSingleInvoiceResponse> {
        val tag = TAG
        // Uses the single-invoice endpoint key and the RetrieveSingleInvoiceResponse serializer.
        // Everything else matches retrieveAsync.
        val op = "retrieveSingle"
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            // RETRIEVE_SINGLE_INVOICE_ENDPOINT_KEY here must stay paired with the
            // RetrieveSingleInvoiceResponse serializer below, since that is the type this
            // endpoint's body is decoded into.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                INVOICE_API,
                RETRIEVE_SINGLE_INVOICE_ENDPOINT_KEY
            )
            val response = seldaroClient.preparePost {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.execute()
            val status = response.status.value
            val rawBody = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, rawBody))
            }
            if (rawBody.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = status)
                )
            }
            try {
                // A 2xx body shaped like the list response rather than the single-invoice response
                // fails here and is reported as decode_error.
                val decoded = json.decodeFromString(RetrieveSingleInvoiceResponse.serializer(), rawBody)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = status
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

    /**
     * Suspend variant of [fetchPaginated] that returns a [Result]. The
     * legacy [fetchPaginated] callback overload still works.
     *
     * Surfaces:
     *   · [ApiError.Server] for a blank or undecodable 2xx body.
     *   · [ApiError.Timeout] for request timeouts.
     *   · [ApiError.Network] for I/O and other transport failures.
     * Non-2xx statuses and [ResponseException]s are mapped by the shared
     * REST error helpers.
     *
     * Same wire shape as [retrieveInvoiceAsync] — both POST a
     * [RetrieveInvoiceRequest] to the invoice endpoint.
     */
    suspend fun fetchPaginatedAsync(request: RetrieveInvoiceRequest?): Result<RetrieveInvoiceResponse> {
        val tag = TAG
        // Request, endpoint and response type match retrieveInvoiceAsync, so this op value is all
        // that tells its log lines and error tags apart.
        val op = "fetchPaginated"
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                INVOICE_API,
                INVOICE_ENDPOINT_KEY
            )
            val response = seldaroClient.preparePost {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.execute()
            val status = response.status.value
            val rawBody = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, rawBody))
            }
            if (rawBody.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = status)
                )
            }
            try {
                // Each page is decoded on its own. Any joining of pages is left to the caller.
                val decoded = json.decodeFromString(RetrieveInvoiceResponse.serializer(), rawBody)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = status
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

    /**
     * `retrieve`, `retrieveInvoice` and `fetchPaginated` all post to `INVOICE_ENDPOINT_KEY`; only
     * the single-invoice calls use the other key. The key strings must match the names known to
     * `SeldaroConfig`, spelling included.
     */
    companion object {
        /**
         * The single tag for every log line in this class, in both the callback and the Async
         * methods.
         */
        private const val TAG = "InvoiceNetwork"
        /**
         * Passed together with an endpoint key to getRestApiEndPointFor in every method. The two
         * key constants below select which endpoint is used.
         */
        private const val INVOICE_API = "/api/invoice/"
        private const val INVOICE_ENDPOINT_KEY = "RETRIEVE_INVOICE"
        private const val RETRIEVE_SINGLE_INVOICE_ENDPOINT_KEY = "RETRIVE_SINGLE_INVOICE"

        /** Resolves the shared instance from Koin. */
        fun shared(): InvoiceNetwork = KoinPlatform.getKoin().get<InvoiceNetwork>()
    }
}
