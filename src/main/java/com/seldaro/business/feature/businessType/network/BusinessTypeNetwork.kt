/*
 * Sends business-type create and retrieve requests as JSON POSTs to endpoints looked up in
 * SeldaroConfig, each with a newly made Idempotency-Key header, and decodes the replies into typed
 * responses. The overridden callback methods launch on this instance's own scope and report any
 * failure as a null result. The suspend methods run in the caller's coroutine and return a Result,
 * sorting failures into ApiError kinds. All four methods share seldaroClient and the decoder,
 * which both encodes requests and decodes responses. The constructor is internal, so other code
 * gets an instance from Koin through the companion's shared().
 */
package com.seldaro.business.feature.businessType.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.businessType.network.BusinessTypeRequest
import com.seldaro.core.feature.businessType.network.BusinessTypeResponse
import com.seldaro.core.feature.businessType.network.CreateBusinessTypeRequest
import com.seldaro.core.feature.businessType.network.CreateBusinessTypeResponse
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.seldaroClient
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

/**
 * All network traffic goes through [com.seldaro.core.network.rest.seldaroClient]; this class only
 * builds feature-specific requests.
 */
public class BusinessTypeNetwork internal constructor() : IBusinessTypeNetwork {
    /**
     * Backs only the callback variants; the SupervisorJob keeps one failed launch from cancelling
     * the others, and the handler receives whatever those launches rethrow.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("BusinessTypeNetwork"))

    /**
     * Used both to encode request bodies and to decode response bodies, so both sides follow the
     * same AppJson settings.
     */
    internal val decoder: Json = AppJson.json

    // Callback variant; `createAsync` below is the suspend variant.
    override fun create(
        request: CreateBusinessTypeRequest,
        onResult: (CreateBusinessTypeResponse?) -> Unit,
    ) {
        scope.launch {
        // This lookup sits outside the try, so if it throws, the scope's handler gets the error
        // and onResult is not called.
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/store/type/", "CREATE_BUSINESS_TYPE")
        // Records whether onResult has already run with a decoded value, so the catch can tell a
        // callback failure from a request failure.
        var delivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val client = seldaroClient
            
            val response: HttpResponse = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(decoder.encodeToString(request))
            }
            
            val rawBody = response.bodyAsText()
            // The body is checked before the status, so a blank reply yields onResult(null)
            // whatever its status. For example, a 500 with an empty body is logged only at debug
            // level and never reaches the HTTP error branch.
            if (rawBody.isBlank()) {
                SeldaroLogger.d("BusinessTypeNetwork", "[create] Response body is empty")
                onResult(null)
                return@launch
            }
            
            SeldaroLogger.d("BusinessTypeNetwork", "[create] response received, ${rawBody.length} bytes")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("BusinessTypeNetwork", "create: HTTP ${response.status.value}")
                // Caught by the catch below, so a non-2xx reply with a body also ends as
                // onResult(null) after being logged.
                throw IllegalStateException("Server returned ${response.status.value}")
            }
            
            // A decode failure also falls into the catch and gives onResult(null).
            val result = decoder.decodeFromString<CreateBusinessTypeResponse>(rawBody)
            // Set before the callback runs, so an exception thrown inside onResult is rethrown
            // instead of causing a second onResult(null).
            delivered = true
            onResult(result)
            
        } catch (err: Throwable) {
            // Cancellation is rethrown so a cancelled scope ends the coroutine without calling
            // onResult, as is a throw from onResult itself, which goes to the scope's handler.
            if (err is CancellationException || delivered) throw err
            SeldaroLogger.e("BusinessTypeNetwork", "create failed", err)
            onResult(null)
        }
        }
    }

    // Callback variant; `retrieveAsync` below is the suspend variant.
    override fun retrieve(
        request: BusinessTypeRequest,
        onResult: (BusinessTypeResponse?, String?) -> Unit,
    ) {
        scope.launch {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/store/type/", "RETRIEVE_BUSINESS_TYPE")
        var delivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val client = seldaroClient
            
            val response: HttpResponse = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(decoder.encodeToString(request))
            }
            
            val rawBody = response.bodyAsText()
            if (rawBody.isBlank()) {
                SeldaroLogger.d("BusinessTypeNetwork", "[retrieve] Response body is empty")
                // The second callback argument carries the raw JSON on success and a message on
                // failure, so callers cannot treat it as always being a body.
                onResult(null, "Empty response body")
                return@launch
            }
            
            SeldaroLogger.d("BusinessTypeNetwork", "[retrieve] response received, ${rawBody.length} bytes")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("BusinessTypeNetwork", "retrieve: HTTP ${response.status.value}")
                // For example, a 404 with a non-blank body ends as onResult(null, "Server returned
                // 404") through the catch.
                throw IllegalStateException("Server returned ${response.status.value}")
            }
            
            val result = decoder.decodeFromString<BusinessTypeResponse>(rawBody)
            delivered = true
            onResult(result, rawBody)
            
        } catch (err: Throwable) {
            // A throw from the caller's own callback is passed to the scope's handler, not reported
            // again through onResult.
            if (err is CancellationException || delivered) throw err
            SeldaroLogger.e("BusinessTypeNetwork", "retrieve failed", err)
            // The message can be null if the exception has none, so callers may get (null, null).
            onResult(null, err.message)
        }
        }
    }

    /**
     * The suspend variant — returns a [Result] whose failure carries an [ApiError].
     */
    public suspend fun createAsync(request: CreateBusinessTypeRequest): Result<CreateBusinessTypeResponse> {
        // Made once per call, before the try. Each call to createAsync therefore sends a different
        // key, and calling it again after a failure does not resend the same key.
        val idempotencyKey = IdempotencyKey.fresh()
        val feature = "BusinessTypeNetwork"
        val operation = "create"
        val json = decoder
        try {
            val client: HttpClient = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/store/type/", "CREATE_BUSINESS_TYPE")
            val response: HttpResponse = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(request))
            }
            val status = response.status.value
            // If the capped read fails, its error is returned unchanged through the non-local
            // return, and none of the checks below run.
            val rawBody = readCappedResponseBody(response, feature, operation).getOrElse { return Result.failure(it) }

            // Unlike the callback variant, status is checked before blankness, so a non-2xx reply
            // with an empty body still becomes apiErrorForErrorBody(status, "").
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(feature, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, rawBody))
            }

            // Reached only for 2xx statuses, so a blank success body is reported as a Server error
            // with that status and code "empty_response".
            if (rawBody.isBlank()) {
                SeldaroLogger.e(feature, "$operation: blank response body")
                return Result.failure(ApiError.Server(httpCode = status, code = "empty_response", message = "Server returned empty response"))
            }

            // The inner try keeps decode failures tagged as "decode_error" with the HTTP status,
            // rather than letting the outer catch-all label them as network errors.
            try {
                val result = json.decodeFromString<CreateBusinessTypeResponse>(rawBody)
                SeldaroLogger.d(feature, "$operation: success")
                return Result.success(result)
            } catch (err: CancellationException) {
                throw err
            } catch (err: Exception) {
                SeldaroLogger.e(feature, "$operation: 2xx body failed to decode: ${err.message}", err)
                return Result.failure(ApiError.Server(httpCode = status, code = "decode_error", message = "Response could not be decoded: ${err.message}"))
            }
        } catch (err: CancellationException) {
            throw err
        } catch (err: ResponseException) {
            return Result.failure(apiErrorForResponseException(err, feature, operation))
        } catch (err: HttpRequestTimeoutException) {
            SeldaroLogger.e(feature, "$operation timed out: ${err.message}", err)
            return Result.failure(ApiError.Timeout(message = err.message ?: "Request timed out", cause = err))
        } catch (err: IOException) {
            SeldaroLogger.e(feature, "$operation I/O error: ${err.message}", err)
            return Result.failure(ApiError.Network("network_error", message = err.message ?: "Network I/O error", cause = err))
        } catch (err: Throwable) {
            SeldaroLogger.e(feature, "$operation failed: ${err.message}", err)
            return Result.failure(ApiError.Network("network_error", message = err.message ?: "Network request failed", cause = err))
        }
    }

    /**
     * The suspend variant — returns a [Result] whose failure carries an [ApiError].
     */
    public suspend fun retrieveAsync(request: BusinessTypeRequest): Result<BusinessTypeResponse> {
        // Follows the same steps and error mapping as createAsync but decodes a
        // BusinessTypeResponse. The new key is made per call here as well.
        val idempotencyKey = IdempotencyKey.fresh()
        val feature = "BusinessTypeNetwork"
        val operation = "retrieve"
        val json = decoder
        try {
            val client: HttpClient = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/store/type/", "RETRIEVE_BUSINESS_TYPE")
            val response: HttpResponse = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(request))
            }
            val status = response.status.value
            // A failed capped read is again returned without any status or body checks.
            val rawBody = readCappedResponseBody(response, feature, operation).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(feature, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, rawBody))
            }

            // A 2xx reply with a blank body gives "empty_response" with the real status, for
            // example httpCode 204.
            if (rawBody.isBlank()) {
                SeldaroLogger.e(feature, "$operation: blank response body")
                return Result.failure(ApiError.Server(httpCode = status, code = "empty_response", message = "Server returned empty response"))
            }

            try {
                // Unlike the callback retrieve, success returns only the decoded value; the raw
                // body is not exposed.
                val result = json.decodeFromString<BusinessTypeResponse>(rawBody)
                SeldaroLogger.d(feature, "$operation: success")
                return Result.success(result)
            } catch (err: CancellationException) {
                throw err
            } catch (err: Exception) {
                SeldaroLogger.e(feature, "$operation: 2xx body failed to decode: ${err.message}", err)
                return Result.failure(ApiError.Server(httpCode = status, code = "decode_error", message = "Response could not be decoded: ${err.message}"))
            }
        } catch (err: CancellationException) {
            throw err
        } catch (err: ResponseException) {
            // Same ordering as in createAsync: cancellation first, then client rejections, then
            // timeouts, then I/O, then everything else.
            return Result.failure(apiErrorForResponseException(err, feature, operation))
        } catch (err: HttpRequestTimeoutException) {
            SeldaroLogger.e(feature, "$operation timed out: ${err.message}", err)
            return Result.failure(ApiError.Timeout(message = err.message ?: "Request timed out", cause = err))
        } catch (err: IOException) {
            SeldaroLogger.e(feature, "$operation I/O error: ${err.message}", err)
            return Result.failure(ApiError.Network("network_error", message = err.message ?: "Network I/O error", cause = err))
        } catch (err: Throwable) {
            SeldaroLogger.e(feature, "$operation failed: ${err.message}", err)
            return Result.failure(ApiError.Network("network_error", message = err.message ?: "Network request failed", cause = err))
        }
    }

    public companion object {
        public fun shared(): BusinessTypeNetwork {
        // Resolves through Koin's global instance, so a BusinessTypeNetwork definition must be
        // registered before this is called, or Koin's get fails.
        return KoinPlatform.getKoin().get<BusinessTypeNetwork>()
        }
    }
}
