/*
 * Sends customer lookup, create, update, retrieve and paged-fetch requests to the REST backend as
 * JSON POSTs and decodes the replies. Each operation comes in two forms. A callback form reports
 * any failure as a null result. An Async form returns a Result whose failures are ApiError values.
 * Every call resolves its URL from SeldaroConfig by endpoint key, adds a newly made
 * Idempotency-Key header and sends the request object as the body. It then reads the body text,
 * checks blankness and status, and decodes with the shared decoder. Coroutine cancellation is
 * rethrown everywhere rather than turned into a failed result.
 */
package com.seldaro.business.feature.customer.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.customer.network.FindCustomerRequest
import com.seldaro.core.feature.customer.network.FindCustomerResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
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
import org.koin.mp.KoinPlatform
import com.seldaro.core.feature.customer.network.CreateCustomerRequest
import com.seldaro.core.feature.customer.network.CreateCustomerResponse
import com.seldaro.core.feature.customer.network.UpdateCustomerRequest
import com.seldaro.core.feature.customer.network.UpdateCustomerResponse
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.url
import com.seldaro.core.feature.customer.network.FetchCustomerRequest
import com.seldaro.core.feature.customer.network.FetchCustomerResponse
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import java.io.IOException
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod

/**
 * Declares no fields, so each method keeps its request data in locals. The callback methods and
 * their Async counterparts send the same requests to the same endpoint keys and differ in how they
 * report failures. No method delegates to another, so a change to the shared flow has to be
 * repeated in each one.
 */
class CustomerNetwork : BaseNetwork(), ICustomerNetwork {

    /**
     * Looks up a customer profile by mobile number.
     *
     * Sends a **POST** with the request as the JSON body.
     *
     * @param request      The lookup request.
     * @param onResult     Decoded [FindCustomerResponse], or `null` when the
     *                     response is empty, unsuccessful or the request fails.
     */
    override suspend fun findCustomerByMobile(
        request: FindCustomerRequest,
        onResult: (FindCustomerResponse?) -> Unit,
    ) {
        // The endpoint is resolved before the try block, so an exception thrown while building the
        // URL reaches the caller instead of producing onResult(null).
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/customer/", "FIND_CUSTOMER_BY_MOBILE")

        try {
            // A fresh key is sent as the "Idempotency-Key" header so the
            // backend can recognise duplicate submissions of this request.
            val idempotencyKey = IdempotencyKey.fresh()

            // setBody(request) together with the JSON content type leaves serializing the request
            // object to the client.
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The whole body is read as text without a size limit, whereas the Async methods read
            // through readCappedResponseBody.
            val result = response.bodyAsText()

            // Blankness is checked before the status, so an empty reply yields null without the
            // HTTP error log. A 204 with no body and a 500 with an empty body both end here.
            if (result.isBlank()) {
                onResult(null)
                return
            }

            // Only the body length is logged, never its content.
            SeldaroLogger.d("CustomerNetwork", "findCustomerByMobile: response received, ${result.length} bytes")

            // Non-2xx responses are reported as no result.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("CustomerNetwork", "findCustomerByMobile: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // The nullable serializer lets a literal JSON null body decode to a null result
            // instead of throwing. Malformed JSON throws, and the catch below turns that into
            // null.
            val decoded = decoder.decodeFromString(
                FindCustomerResponse.serializer().nullable,
                result,
            )
            onResult(decoded)
        } catch (e: Throwable) {
            // Cancellation must escape. Catching it here would call onResult(null) after the
            // coroutine was cancelled and would stop cancellation reaching the caller.
            if (e is CancellationException) throw e
            // Log the failure and report no result.
            SeldaroLogger.e("CustomerNetwork", "findCustomerByMobile failed: ${e.message}", e)
            onResult(null)
        }
    }

    // ── Factory ───────────────────────────────────────────────────────────────

    companion object {
        // Resolves the instance registered in the root Koin scope.
        fun shared(): CustomerNetwork {
            // Looks up CustomerNetwork in Koin's root scope with no qualifier and no parameters.
            // Koin must already be started with a definition for this type, or the lookup throws.
            return KoinPlatform.getKoin().scopeRegistry.rootScope
                .get(CustomerNetwork::class, null, null)
        }
    }

    /**
     * Network calls that create and update customers. Each call sends a POST
     * request with a fresh idempotency key and passes the decoded result, or
     * null on failure, to a callback.
     */

    override suspend fun createCustomer(request: CreateCustomerRequest, onResult: (CreateCustomerResponse?) -> Unit) {
        // Same flow as findCustomerByMobile, using the CREATE_CUSTOMER key and
        // CreateCustomerResponse.
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/customer/", "CREATE_CUSTOMER")
        try {
            // The key is made per invocation, so calling createCustomer again with the same
            // request sends a different key than the first attempt.
            val idempotencyKey = IdempotencyKey.fresh()
            val client = seldaroClient
            // post is called with no URL argument, and url(url) inside the block sets the target.
            val response = client.post {
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                this.setBody(request)
            }
            val body = response.bodyAsText()

            if (body.isBlank()) {
                onResult(null)
                return
            }
            SeldaroLogger.d("CustomerNetwork", "createCustomer: response received, ${body.length} bytes")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("CustomerNetwork", "createCustomer: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val decoded = decoder.decodeFromString(CreateCustomerResponse.serializer().nullable, body)
            onResult(decoded)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("CustomerNetwork", "createCustomer failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Mirrors createCustomer, using the UPDATE_CUSTOMER key and UpdateCustomerResponse.
     */
    override suspend fun updateCustomer(request: UpdateCustomerRequest, onResult: (UpdateCustomerResponse?) -> Unit) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/customer/", "UPDATE_CUSTOMER")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val client = seldaroClient
            val response = client.post {
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                this.setBody(request)
            }
            val body = response.bodyAsText()

            if (body.isBlank()) {
                onResult(null)
                return
            }
            SeldaroLogger.d("CustomerNetwork", "updateCustomer: response received, ${body.length} bytes")
            // Worked case: a 409 with body {"error":"x"} is not blank, so its length is logged at
            // debug level. This branch then logs HTTP 409 and reports null, and the error body
            // itself is dropped.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("CustomerNetwork", "updateCustomer: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val decoded = decoder.decodeFromString(UpdateCustomerResponse.serializer().nullable, body)
            onResult(decoded)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("CustomerNetwork", "updateCustomer failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Customer retrieval and paginated fetch calls, which build the HTTP request,
     * send it, and decode the customer response for the caller's callback.
     */

    override suspend fun retrieveCustomer(
        request: FetchCustomerRequest,
        onResult: (FetchCustomerResponse?) -> Unit
    ) {
        // The RETRIEVE_CUSTOMER key is also used by fetchPaginated and by both Async fetch
        // methods.
        val url = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/customer/",
            "RETRIEVE_CUSTOMER"
        )
        try {
            // Retrieval also goes out as a POST with an idempotency key, like the calls that
            // write.
            val key = IdempotencyKey.fresh()
            val resp = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val payload = resp.bodyAsText()
            if (payload.isBlank()) { onResult(null); return }
            SeldaroLogger.d("CustomerNetwork", "retrieveCustomer: response received, ${payload.length} bytes")
            if (!resp.status.isSuccess()) {
                SeldaroLogger.e("CustomerNetwork", "retrieveCustomer: HTTP ${resp.status.value}")
                onResult(null); return
            }
            // Decodes and delivers in one step. A decode exception is caught below and reported as
            // null.
            onResult(decoder.decodeFromString(FetchCustomerResponse.serializer().nullable, payload))
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("CustomerNetwork", "retrieveCustomer failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Sends the same request type to the same RETRIEVE_CUSTOMER key as retrieveCustomer. The
     * request's page is read only for the debug log, so any paging information travels inside the
     * serialized request.
     */
    override suspend fun fetchPaginated(
        request: FetchCustomerRequest,
        onResult: (FetchCustomerResponse?) -> Unit,
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/customer/",
            "RETRIEVE_CUSTOMER"
        )
        try {
            val key = IdempotencyKey.fresh()
            val resp = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }

            val payload = resp.bodyAsText()
            if (payload.isBlank()) {
                // Unlike the other callback methods, a blank body is logged as an error here
                // before null is reported.
                SeldaroLogger.e("CustomerNetwork", "fetchPaginated: null response or payload")
                onResult(null); return
            }
            SeldaroLogger.d("CustomerNetwork", "fetchPaginated page=${request.page}: success")
            if (!resp.status.isSuccess()) {
                SeldaroLogger.e("CustomerNetwork", "fetchPaginated: HTTP ${resp.status.value}")
                onResult(null); return
            }
            onResult(decoder.decodeFromString(FetchCustomerResponse.serializer().nullable, payload))
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("CustomerNetwork", "fetchPaginated failed: ${e.message}", e)
            onResult(null)
        }
    }

    /*-----------------------------------------------------------------------
     * Suspend Functions
     ----------------------------------------------------------------------*/

    suspend fun findCustomerByMobileAsync(
        request: FindCustomerRequest?
    ): Result<FindCustomerResponse> {
        // Returns Result.success only for a 2xx reply with a non-blank body that decodes. Every
        // other outcome becomes Result.failure carrying an ApiError, and only cancellation is
        // thrown.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "CustomerNetwork"
        val operation = "findCustomerByMobile"
        try {
            // Unlike in the callback methods, the endpoint is resolved inside the try, so a
            // failure here becomes an ApiError.Network result through the catches below.
            val endPoint = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/customer/", "FIND_CUSTOMER_BY_MOBILE")
            val response = seldaroClient.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // Body read is size-limited; a failed read is returned as is
            val body = readCappedResponseBody(response, tag, operation)
                .getOrElse { return Result.failure(it) }

            // The body is read before the status check so that apiErrorForErrorBody receives the
            // error body. getOrElse is inline, so the return in its lambda leaves the whole
            // function with the read failure unchanged.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                // Non-2xx takes priority over blankness. A 503 with an empty body goes to
                // apiErrorForErrorBody(503, "") rather than to the empty_response error below.
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // Worked case: a 200 with an empty or whitespace-only body fails as
            // ApiError.Server("empty_response", ..., 200).
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            return try {
                // The non-nullable serializer makes a literal null body fail here with
                // decode_error, where the callback form would report null.
                val decoded = decoder.decodeFromString(FindCustomerResponse.serializer(), body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                // The status stored on the error is the 2xx code. For example, a 200 whose body is
                // {broken yields decode_error with 200.
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${e.message}",
                        status
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Mapping and any logging are left to apiErrorForResponseException. This is the only
            // outer branch that logs nothing itself.
            return Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            // Catch clauses are matched top to bottom, so this one must stay above the IOException
            // and Throwable clauses to keep timeouts reported as ApiError.Timeout.
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            return Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e)
            )
        } catch (e: Throwable) {
            // Any other throwable, including one from endpoint resolution, is reported as
            // ApiError.Network with code network_error. Its message falls back to fixed text when
            // the exception has none.
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            return Result.failure(
                ApiError.Network("network_error", e.message ?: "Network request failed", e)
            )
        }
    }

    /**
     * Creates a customer. Each call carries a fresh idempotency key; every
     * failure (HTTP error, blank or undecodable body, timeout, I/O) is mapped
     * to a failed Result instead of being thrown.
     */
    suspend fun createCustomerAsync(request: CreateCustomerRequest): Result<CreateCustomerResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "CustomerNetwork"
        val operation = "createCustomer"
        val json = decoder
        // The whole body is a single try expression whose value is returned. The catches therefore
        // yield Results directly, while early exits inside still use return.
        return try {
            // The endpoint is resolved inside the post argument, so a resolution failure lands in
            // the catches below.
            val response: HttpResponse = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/customer/", "CREATE_CUSTOMER")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            try {
                // The reified decodeFromString takes its serializer from the type argument. That
                // serializer is non-nullable, so a null body fails with decode_error.
                val parsed = json.decodeFromString<CreateCustomerResponse>(body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(parsed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    suspend fun updateCustomerAsync(
        request: UpdateCustomerRequest,
    ): Result<UpdateCustomerResponse> {
        val tag = "CustomerNetwork"
        val method = "updateCustomer"
        // Sent with the request so the server can drop duplicate submissions.
        val idempotencyKey = IdempotencyKey.fresh()
        // Error mapping follows the other Async methods in this order: the HTTP error body,
        // empty_response, decode_error, Timeout, then Network for I/O and anything else.
        return try {
            val response = seldaroClient.post {
                this.method = HttpMethod.Post
                url(
                    SeldaroConfig.shared().getRestApiEndPointFor(
                        "/api/customer/",
                        "UPDATE_CUSTOMER",
                    ),
                )
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value
            // The capped read is called in extension form and also yields a Result, so the inline
            // getOrElse returns a read failure from updateCustomerAsync as it is.
            val bodyText = response.readCappedResponseBody(tag, method).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($statusCode)")
                // Example: a 422 with any body is passed to apiErrorForErrorBody(422, body), which
                // builds the ApiError; this method only adds the log line.
                return Result.failure(apiErrorForErrorBody(statusCode, bodyText))
            }
            if (bodyText.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", statusCode),
                )
            }
            try {
                val result = decoder.decodeFromString<UpdateCustomerResponse>(bodyText)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(result)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    suspend fun retrieveCustomerAsync(request: FetchCustomerRequest): Result<FetchCustomerResponse> {
        val tag = "CustomerNetwork"
        val operation = "retrieveCustomer"
        // Each retrieveCustomerAsync call makes its own key before the try, and nothing else in
        // the method reuses it.
        val idempotencyKey = IdempotencyKey.fresh()

        return try {
            val client = seldaroClient

            val restApiEndPoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/customer/",
                "RETRIEVE_CUSTOMER"
            )

            val response = client.post(restApiEndPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val code = response.status.value
            // A failed capped read becomes the method's result right away, before the status is
            // examined or logged.
            val body = response.readCappedResponseBody(tag, operation).getOrElse {
                return Result.failure(it)
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server(
                        "empty_response",
                        "Server returned empty response",
                        code,
                    ),
                )
            }

            try {
                // Uses the explicit serializer rather than the reified form. Both decode to a
                // non-null FetchCustomerResponse.
                val parsed = decoder.decodeFromString(
                    FetchCustomerResponse.serializer(),
                    body,
                )
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(parsed)
            } catch (ce: CancellationException) {
                throw ce
            } catch (t: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${t.message}", t)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${t.message}",
                        code,
                    ),
                )
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: ResponseException) {
            // A non-2xx response rethrown by the client pipeline.
            Result.failure(apiErrorForResponseException(t, tag, operation))
        } catch (t: HttpRequestTimeoutException) {
            val msg = t.message ?: "Request timed out"
            SeldaroLogger.e(tag, "$operation timed out: ${t.message}", t)
            Result.failure(ApiError.Timeout(message = msg, cause = t))
        } catch (t: IOException) {
            val msg = t.message ?: "Network I/O error"
            SeldaroLogger.e(tag, "$operation I/O error: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", msg, t))
        } catch (t: Throwable) {
            val msg = t.message ?: "Network request failed"
            SeldaroLogger.e(tag, "$operation failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", msg, t))
        }
    }

   // ─── Customer / Fetch ─────────────────────────────────────────────────────

    suspend fun fetchPaginatedAsync(
        request: FetchCustomerRequest?,
    ): Result<FetchCustomerResponse> {
        // As in findCustomerByMobileAsync, the request parameter may be null here and is passed to
        // setBody unchanged.
        val tag = "CustomerNetwork"
        val operation = "fetchPaginated"

        // One idempotency key per call, sent as the Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        // json is only a local alias for the shared decoder.
        val json = decoder

        return try {
            // 1. Get REST endpoint URL
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/customer/",
                "RETRIEVE_CUSTOMER",
            )

            // 2. Perform POST
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value

            // 3. Read the (size-capped) response body
            val body = readCappedResponseBody(response, tag, operation)
                .getOrElse { return Result.failure(it) }

            // The checks run in this order: capped read failure, non-2xx, blank body, decode.
            // Reordering them changes which ApiError a caller gets, for instance for a 500 with an
            // empty body.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }

            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }

            // 4. Decode response and return success
            try {
                val decoded = json.decodeFromString<FetchCustomerResponse>(body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // A ResponseException thrown during the call or the body read is mapped here.
            // Responses that come back normally are handled by the status check above.
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e)
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network request failed", e)
            )
        }
    }
}
