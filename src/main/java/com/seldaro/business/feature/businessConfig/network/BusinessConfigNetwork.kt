/*
 * Sends POST requests for store configuration, currency and product data to the REST API and turns
 * the replies into typed responses. Each request method posts a JSON body with a newly generated
 * Idempotency-Key, reads the reply text, checks the HTTP status and decodes the text with the
 * shared AppJson instance. There are two styles. The overridden callback methods report every
 * failure as a null passed to onResult. The Async methods return a Result whose failure is an
 * ApiError that separates server, timeout and network faults. retrieveAllProduct links the two by
 * running retrieveAllProductAsync on the class's own coroutine scope. Coroutine cancellation is
 * rethrown in every catch rather than reported as a result.
 */
package com.seldaro.business.feature.businessConfig.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.businessConfig.network.CreateBusinessConfigRequest
import com.seldaro.core.feature.businessConfig.network.CreateBusinessConfigResponse
import com.seldaro.core.feature.businessConfig.network.FetchBusinessConfigRequest
import com.seldaro.core.feature.businessConfig.network.FetchBusinessConfigResponse
import com.seldaro.core.feature.businessConfig.network.UpdateBusinessConfigRequest
import com.seldaro.core.feature.businessConfig.network.UpdateBusinessConfigResponse
import com.seldaro.core.feature.currency.network.FetchAllCurrencyRequest
import com.seldaro.core.feature.currency.network.FetchAllCurrencyResponse
import com.seldaro.core.feature.product.network.RetrieveProductRequest
import com.seldaro.core.feature.product.network.RetrieveProductResponse
import com.seldaro.core.handler.SeldaroScope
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
import io.ktor.client.request.post
import io.ktor.client.request.setBody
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

import org.koin.mp.KoinPlatform

/**
 * The create, update and retrieve configuration calls all use the path "/api/store/config/". They
 * differ only in the second argument passed to getRestApiEndPointFor.
 */
class BusinessConfigNetwork : IBusinessConfigNetwork {

    /**
     * Used only by retrieveAllProduct. The SupervisorJob keeps one failed launch from cancelling
     * the others started here. Any exception a launched block throws goes to the handler from
     * SeldaroScope.loggingExceptionHandler instead of reaching the caller.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("BusinessConfigNetwork"))
    /**
     * Every decode in this class uses this instance, so all of them share AppJson's settings.
     */
    val json = AppJson.json

    /**
     * Runs in the caller's coroutine and calls onResult inside it. The result is null for a blank
     * body, a non-2xx status, a decode failure or any thrown error other than cancellation.
     */
    override suspend fun createBusinessConfig(request: CreateBusinessConfigRequest?, onResult: (CreateBusinessConfigResponse?) -> Unit) {
        // This lookup sits outside the try, so an exception here reaches the caller and onResult
        // is never called.
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/store/config/", "CREATE_BUSINESS_CONFIGURATION")
        try {
            // Each call makes its own key, so two separate invocations never send the same
            // Idempotency-Key.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The whole body is read uncapped here, unlike the Async methods, which go through
            // readCappedResponseBody.
            val responseText = response.bodyAsText()
            // This check comes before the status check. So an error status with an empty body, for
            // example 500 with "", returns null without the HTTP error being logged.
            if (responseText.isBlank()) {
                onResult(null)
                return
            }
            SeldaroLogger.d("BusinessConfigNetwork", "[createBusinessConfig] response received, ${responseText.length} bytes")
            // For example, a 404 with a JSON error body reaches this point and yields null. Its
            // error details are dropped.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("BusinessConfigNetwork", "createBusinessConfig: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The type is nullable, so a body that is the JSON literal null decodes to null and is
            // passed on as null.
            onResult(json.decodeFromString<CreateBusinessConfigResponse?>(responseText))
        } catch (e: Throwable) {
            // Lets coroutine cancellation propagate. Without this rethrow, the catch-all below
            // would turn it into onResult(null) and the coroutine would carry on as if it had not
            // been cancelled.
            if (e is CancellationException) throw e
            SeldaroLogger.e("BusinessConfigNetwork", "createBusinessConfig failed", e)
            onResult(null)
        }
    }

    /**
     * Same flow as createBusinessConfig, aimed at the update key. Null means failure, with no
     * reason given to the caller.
     */
    override suspend fun updateBusinessConfig(request: UpdateBusinessConfigRequest?, onResult: (UpdateBusinessConfigResponse?) -> Unit) {
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/store/config/", "UPDATE_BUSINESS_CONFIGURATION")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val responseText = response.bodyAsText()
            if (responseText.isBlank()) {
                onResult(null)
                return
            }
            SeldaroLogger.d("BusinessConfigNetwork", "[updateBusinessConfig] response received, ${responseText.length} bytes")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("BusinessConfigNetwork", "updateBusinessConfig: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            onResult(json.decodeFromString<UpdateBusinessConfigResponse?>(responseText))
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("BusinessConfigNetwork", "updateBusinessConfig failed", e)
            onResult(null)
        }
    }

    /**
     * Same flow as createBusinessConfig, except that a non-2xx status is raised as an exception.
     * So the catch logs it a second time, along with its stack trace, before the null is reported.
     */
    override suspend fun retrieveBusinessConfig(request: FetchBusinessConfigRequest?, onResult: (FetchBusinessConfigResponse?) -> Unit) {
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/store/config/", "RETRIEVE_BUSINESS_CONFIGURATION")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val responseText = response.bodyAsText()
            if (responseText.isBlank()) {
                onResult(null)
                return
            }
            SeldaroLogger.d("BusinessConfigNetwork", "[retrieveBusinessConfig] response received, ${responseText.length} bytes")
            // A blank error body never reaches this check, because the blank test above returns
            // first.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("BusinessConfigNetwork", "retrieveBusinessConfig: HTTP ${response.status.value}")
                // Handled by the catch below, which reports null to the caller
                error("Server returned ${response.status.value}")
            }
            // A nullable decode, so a JSON null body is handed to onResult as null.
            onResult(json.decodeFromString<FetchBusinessConfigResponse?>(responseText))
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("BusinessConfigNetwork", "retrieveBusinessConfig failed", e)
            onResult(null)
        }
    }

    /**
     * Same flow as createBusinessConfig against the currency endpoint "/api/currency/".
     */
    override suspend fun retrieveAllCurrency(request: FetchAllCurrencyRequest?, onResult: (FetchAllCurrencyResponse?) -> Unit) {
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/currency/", "RETRIEVE_CURRENCY")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val responseText = response.bodyAsText()
            if (responseText.isBlank()) {
                onResult(null)
                return
            }
            SeldaroLogger.d("BusinessConfigNetwork", "[retrieveAllCurrency] response received, ${responseText.length} bytes")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("BusinessConfigNetwork", "retrieveAllCurrency: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            onResult(json.decodeFromString<FetchAllCurrencyResponse?>(responseText))
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("BusinessConfigNetwork", "retrieveAllCurrency failed", e)
            onResult(null)
        }
    }


    /**
     * Not a suspend function, so it returns at once. The result comes later from a coroutine in
     * this class's scope, not from the caller's.
     */
    override fun retrieveAllProduct(request: RetrieveProductRequest, onResult: (RetrieveProductResponse?) -> Unit) {
        // The launched job is not returned, so the caller cannot cancel or await it.
        scope.launch {
            // onResult runs on a Dispatchers.Default thread, with null for any failure.
            onResult(retrieveAllProductAsync(request).getOrNull())
        }
    }

    //Suspend Functions
    suspend fun createBusinessConfigAsync(request: CreateBusinessConfigRequest?): Result<CreateBusinessConfigResponse> {
        // Generated outside the try, so an exception here propagates out of the function instead
        // of becoming a failed Result.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "BusinessConfigNetwork"
        val operation = "createBusinessConfig"
        // Every outcome except cancellation becomes a Result. A failure holds an ApiError.
        return try {
            // Here the endpoint lookup sits inside the try. A lookup error is therefore reported
            // as a network_error failure by the final catch.
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/store/config/", "CREATE_BUSINESS_CONFIGURATION")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Captured before the body is read, so both the error mapping and the decode failure
            // can report the status code.
            val status = response.status.value
            // The return inside getOrElse leaves the whole function. A body that
            // readCappedResponseBody rejects becomes this method's failure as is.
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }
            // The body is read before this check so that apiErrorForErrorBody can build its error
            // from the server's reply. For example, a 500 with body "" becomes
            // apiErrorForErrorBody(500, "").
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // Reached only on a 2xx status. For example, a 204 with no body fails as
            // ApiError.Server("empty_response", …, 204) rather than as a decode error.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            // A separate try, so a malformed 2xx body is reported as a server decode error with
            // its status, not as a network failure from the outer catches.
            try {
                val decoded = json.decodeFromString<CreateBusinessConfigResponse>(body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                // The decoder's message is copied into the error text. The raw body is not
                // included.
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Any ResponseException the client throws is mapped by apiErrorForResponseException,
            // which receives the tag and operation name.
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            // Must precede IOException, which it extends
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

    /**
     * Same steps and error mapping as createBusinessConfigAsync, using the update key and decoding
     * UpdateBusinessConfigResponse.
     */
    suspend fun updateBusinessConfigAsync(request: UpdateBusinessConfigRequest?): Result<UpdateBusinessConfigResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "BusinessConfigNetwork"
        val operation = "updateBusinessConfig"
        return try {
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/store/config/", "UPDATE_BUSINESS_CONFIGURATION")) {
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
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val decoded = json.decodeFromString<UpdateBusinessConfigResponse>(body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            // Must precede IOException, which it extends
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

    /**
     * Same steps as createBusinessConfigAsync, using the retrieve key. Unlike the callback
     * retrieveBusinessConfig, a non-2xx status here is returned as a mapped ApiError rather than
     * thrown.
     */
    suspend fun retrieveBusinessConfigAsync(request: FetchBusinessConfigRequest?): Result<FetchBusinessConfigResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "BusinessConfigNetwork"
        val operation = "retrieveBusinessConfig"
        return try {
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/store/config/", "RETRIEVE_BUSINESS_CONFIGURATION")) {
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
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val decoded = json.decodeFromString<FetchBusinessConfigResponse>(body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            // Must precede IOException, which it extends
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

    /**
     * Same steps as createBusinessConfigAsync, against "/api/currency/" with the RETRIEVE_CURRENCY
     * key.
     */
    suspend fun retrieveAllCurrencyAsync(request: FetchAllCurrencyRequest?): Result<FetchAllCurrencyResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "BusinessConfigNetwork"
        val operation = "retrieveAllCurrency"
        return try {
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/currency/", "RETRIEVE_CURRENCY")) {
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
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val decoded = json.decodeFromString<FetchAllCurrencyResponse>(body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            // Must precede IOException, which it extends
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

    /**
     * The request parameter is nullable here, but retrieveAllProduct always passes a non-null one.
     * Same steps as createBusinessConfigAsync otherwise.
     */
    suspend fun retrieveAllProductAsync(request: RetrieveProductRequest?): Result<RetrieveProductResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "BusinessConfigNetwork"
        val operation = "retrieveAllProduct"
        return try {
            // The only call in this class aimed at the inventory product path.
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/product/", "RETRIEVE_PRODUCT")) {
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
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val decoded = json.decodeFromString<RetrieveProductResponse>(body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            // Must precede IOException, which it extends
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


    /**
     * Gives code that has no injected reference access to the instance held by Koin.
     */
    companion object {
        /**
         * Needs Koin to be started and a BusinessConfigNetwork definition to be registered.
         * Otherwise getKoin() or get() throws. Whether each call returns the same instance depends
         * on how that definition is declared.
         */
        fun shared(): BusinessConfigNetwork = KoinPlatform.getKoin().get()
    }
}
