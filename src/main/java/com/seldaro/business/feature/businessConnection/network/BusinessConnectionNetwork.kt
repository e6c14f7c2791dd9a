/*
 * Wraps four business-connection endpoints that all follow one shape. Each suspend *Async method
 * resolves an endpoint from SeldaroConfig by a fixed key, sends a JSON POST, reads the body with a
 * size cap, and returns a Result whose failure is an ApiError. The callback methods launch the
 * matching *Async method on a private scope and pass only a successful decode to onResult.
 * Transport problems, HTTP status, a blank body and a decode failure each map to a distinct
 * ApiError, while coroutine cancellation is rethrown instead of wrapped.
 */
package com.seldaro.business.feature.businessConnection.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.business.connection.network.BusinessConnectionActionRequest
import com.seldaro.core.feature.business.connection.network.BusinessConnectionActionResponse
import com.seldaro.core.feature.business.connection.network.BusinessConnectionRetrieveRequest
import com.seldaro.core.feature.business.connection.network.BusinessConnectionRetrieveResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import kotlin.coroutines.cancellation.CancellationException
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.business.connection.network.BusinessConnectionCreateRequest
import com.seldaro.core.feature.business.connection.network.BusinessConnectionCreateResponse
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.mp.KoinPlatform

/**
 * Business connection REST calls (retrieve, create, accept, reject); each request carries a fresh idempotency key.
 */
class BusinessConnectionNetwork : IBusinessConnectionNetwork {
    companion object {
        const val TAG = "BusinessConnectionNetwork"
        const val ROUTE_PATH = "/api/store/"

        /** Instance registered in the Koin root scope. */
        fun shared(): BusinessConnectionNetwork {
            // Throws if Koin has not been started or no definition for this class is registered,
            // so callers must run after the module setup.
            return KoinPlatform.getKoin().get<BusinessConnectionNetwork>()
        }
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope and the calls that follow
     * it. The logging handler receives anything that escapes a launch, such as an exception thrown
     * inside an onResult callback. Work runs on Dispatchers.Default, so callbacks arrive off the
     * main thread.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("BusinessConnectionNetwork")
    )

    /**
     * The app-wide Json configuration, so decoding here uses the same settings as the rest of the
     * app.
     */
    val json: Json = AppJson.json

    override fun retrieve(
        request: BusinessConnectionRetrieveRequest,
        onResult: (BusinessConnectionRetrieveResponse?) -> Unit
    ) {
        // onResult is called only inside onSuccess, so it always receives a decoded response. When
        // retrieveAsync returns a failure, the ApiError goes no further than this block and
        // onResult is not called.
        scope.launch { retrieveAsync(request).onSuccess { onResult(it) } }
    }

    override fun create(
        request: BusinessConnectionCreateRequest,
        onResult: (BusinessConnectionCreateResponse?) -> Unit
    ) {
        // Same pattern as retrieve: the callback fires only for a successful createAsync result.
        scope.launch { createAsync(request).onSuccess { onResult(it) } }
    }

    override fun accept(
        request: BusinessConnectionActionRequest,
        onResult: (BusinessConnectionActionResponse?) -> Unit
    ) {
        scope.launch { acceptAsync(request).onSuccess { onResult(it) } }
    }

    override fun reject(
        request: BusinessConnectionActionRequest,
        onResult: (BusinessConnectionActionResponse?) -> Unit
    ) {
        // accept and reject share request and response types. Only the endpoint key and log label
        // used by their async methods differ.
        scope.launch { rejectAsync(request).onSuccess { onResult(it) } }
    }

    /**
     * Runs the steps in a fixed order: resolve the URL, POST, read the body, check the status,
     * check for a blank body, then decode. For example, a 200 with a valid JSON body ends in
     * Result.success. A 500 ends in the failure built by apiErrorForErrorBody(500, raw).
     */
    suspend fun retrieveAsync(
        request: BusinessConnectionRetrieveRequest
    ): Result<BusinessConnectionRetrieveResponse> {
        // Created before the try block, once per call, so calling retrieveAsync again sends a
        // different key.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "BusinessConnectionNetwork"
        val action = "retrieve"
        return try {
            val client = seldaroClient
            // The URL is resolved on every call from a route prefix and an operation key. If this
            // lookup throws, the final Throwable branch reports it as network_error.
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/store/", "RETRIEVE_BUSINESS_CONNECTION"
            )
            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
                method = HttpMethod.Post
            }
            val httpCode = response.status.value
            // The body is read before the status check so that an error response's body can reach
            // apiErrorForErrorBody. A failed read returns its own failure straight out of the
            // method, because getOrElse is inline and allows the non-local return.
            val raw = response.readCappedResponseBody(tag, action).getOrElse { return Result.failure(it) }
            // isSuccess covers 200 to 299. A 404 with a JSON error body becomes
            // apiErrorForErrorBody(404, raw).
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$action: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, raw))
            }
            // A 2xx with a blank body, such as a 204, becomes ApiError.Server with code
            // "empty_response" carrying 204, instead of failing later as a decode error.
            if (raw.isBlank()) {
                SeldaroLogger.e(tag, "$action: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            }
            // The inner try keeps decode failures (decode_error, with the HTTP status attached)
            // apart from the transport failures handled by the outer catches.
            // CancellationException is rethrown first because catch Exception would otherwise
            // swallow it.
            val decoded = try {
                json.decodeFromString<BusinessConnectionRetrieveResponse>(raw)
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                SeldaroLogger.e(tag, "$action: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode)
                )
            }
            SeldaroLogger.d(tag, "$action: success")
            Result.success(decoded)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Exceptions the client raises for HTTP responses are converted by the shared helper,
            // which also receives the tag and action.
            Result.failure(apiErrorForResponseException(e, tag, action))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$action timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$action I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$action failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Same flow as retrieveAsync, with the CREATE_BUSINESS_CONNECTION key and
     * BusinessConnectionCreateResponse. Any change to the error mapping must be repeated in all
     * four async methods to keep them consistent.
     */
    suspend fun createAsync(
        request: BusinessConnectionCreateRequest
    ): Result<BusinessConnectionCreateResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "BusinessConnectionNetwork"
        val action = "create"
        return try {
            val client = seldaroClient
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/store/", "CREATE_BUSINESS_CONNECTION"
            )
            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
                method = HttpMethod.Post
            }
            val httpCode = response.status.value
            // An unreadable body fails the call even on a 2xx status, before the status or content
            // is examined.
            val raw = response.readCappedResponseBody(tag, action).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$action: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, raw))
            }
            // The blank check runs only after a 2xx. An error status with an empty body still goes
            // through apiErrorForErrorBody, with raw empty.
            if (raw.isBlank()) {
                SeldaroLogger.e(tag, "$action: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            }
            val decoded = try {
                json.decodeFromString<BusinessConnectionCreateResponse>(raw)
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                SeldaroLogger.e(tag, "$action: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode)
                )
            }
            SeldaroLogger.d(tag, "$action: success")
            Result.success(decoded)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, action))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$action timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$action I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$action failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Same flow with the ACCEPT_BUSINESS_CONNECTION key. It decodes into
     * BusinessConnectionActionResponse, the same type rejectAsync uses.
     */
    suspend fun acceptAsync(
        request: BusinessConnectionActionRequest
    ): Result<BusinessConnectionActionResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "BusinessConnectionNetwork"
        val action = "accept"
        return try {
            val client = seldaroClient
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/store/", "ACCEPT_BUSINESS_CONNECTION"
            )
            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
                method = HttpMethod.Post
            }
            val httpCode = response.status.value
            // The action value "accept" is passed into the body reader so that its messages name
            // this operation.
            val raw = response.readCappedResponseBody(tag, action).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$action: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, raw))
            }
            if (raw.isBlank()) {
                SeldaroLogger.e(tag, "$action: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            }
            val decoded = try {
                json.decodeFromString<BusinessConnectionActionResponse>(raw)
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                SeldaroLogger.e(tag, "$action: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode)
                )
            }
            SeldaroLogger.d(tag, "$action: success")
            Result.success(decoded)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, action))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$action timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$action I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$action failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Identical to acceptAsync except for the REJECT_BUSINESS_CONNECTION key and the "reject"
     * label. The label appears in every log line, which is the only place where accept and reject
     * failures can be told apart.
     */
    suspend fun rejectAsync(
        request: BusinessConnectionActionRequest
    ): Result<BusinessConnectionActionResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "BusinessConnectionNetwork"
        val action = "reject"
        return try {
            val client = seldaroClient
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/store/", "REJECT_BUSINESS_CONNECTION"
            )
            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
                method = HttpMethod.Post
            }
            val httpCode = response.status.value
            val raw = response.readCappedResponseBody(tag, action).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$action: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, raw))
            }
            if (raw.isBlank()) {
                SeldaroLogger.e(tag, "$action: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            }
            val decoded = try {
                json.decodeFromString<BusinessConnectionActionResponse>(raw)
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                SeldaroLogger.e(tag, "$action: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode)
                )
            }
            SeldaroLogger.d(tag, "$action: success")
            Result.success(decoded)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Like every catch branch here, this one returns a failure instead of throwing, so
            // rejectAsync's caller sees exceptions only from cancellation.
            Result.failure(apiErrorForResponseException(e, tag, action))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$action timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$action I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$action failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }
}
