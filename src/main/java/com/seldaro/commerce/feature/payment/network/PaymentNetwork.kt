/*
 * Sends payment create, retrieve and find requests as JSON POSTs and decodes the replies into
 * typed responses. The suspend methods (retrieveAsync, createAsync, findAsync) do the work and
 * return a Result, with every failure mapped to an ApiError. retrieve and find wrap them in a
 * coroutine on a private scope and pass getOrNull() to a callback, so any failure reaches the
 * caller only as null. create runs its own request inline on that scope rather than going through
 * createAsync. Both create paths send an Idempotency-Key header from paymentIdempotencyKey;
 * retrieve and find send none.
 */
package com.seldaro.commerce.feature.payment.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.payment.network.CreatePaymentRequest
import com.seldaro.core.feature.payment.network.CreatePaymentResponse
import com.seldaro.core.feature.payment.network.FindPaymentResponse
import com.seldaro.core.feature.payment.network.RetrievePaymentRequest
import com.seldaro.core.feature.payment.network.RetrievePaymentResponse
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

import org.koin.mp.KoinPlatform

/**
 * Callers get the instance through shared(). Each callback method returns at once, and its result
 * arrives later on a background thread.
 */
class PaymentNetwork : IPaymentNetwork {

    /**
     * Decodes every response body, so all three operations share one JSON configuration.
     */
    val json: Json = AppJson.json
    /**
     * SupervisorJob keeps one failed launch from cancelling the others on this scope.
     * Dispatchers.Default means callbacks never run on the caller's thread. The handler logs
     * anything thrown outside a launch's own try block.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default +
            SeldaroScope.loggingExceptionHandler("PaymentNetwork")
    )

    companion object {
        // Resolves the instance from Koin's global container, so Koin must already be started with
        // PaymentNetwork registered, or this throws.
        fun shared(): PaymentNetwork = KoinPlatform.getKoin().get()
    }

    /** Uses the request's own key, or derives one from the request when it is blank. */
    private fun paymentIdempotencyKey(request: CreatePaymentRequest): String =
        request.idempotencyKey.ifBlank {
            // The derived key is used only when the request carries no key of its own. userId is
            // passed only when non-blank; otherwise null is passed.
            IdempotencyKey.forRequest(
                "createPayment",
                request,
                userId = request.userId.takeIf(String::isNotBlank)
            )
        }

    override fun retrieve(request: RetrievePaymentRequest, onResult: (RetrievePaymentResponse?) -> Unit) {
        // Any failure Result becomes null, so the callback cannot tell a timeout from an HTTP
        // error or a decode error; callers who need the reason should call retrieveAsync directly.
        scope.launch { onResult(this@PaymentNetwork.retrieveAsync(request).getOrNull()) }
    }

    override fun create(request: CreatePaymentRequest, onResult: (CreatePaymentResponse?) -> Unit) {
        scope.launch {
            // The URL lookup and the key derivation sit outside the try. If either throws, the
            // scope's handler logs it and onResult is never called.
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/payment/", "CREATE_PAYMENT")
            val key = paymentIdempotencyKey(request)
            try {
                val response: HttpResponse = seldaroClient.post(url) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(request)
                }
                // Reads the whole body as text. This path does not use readCappedResponseBody, so
                // it has no separate body-read failure.
                val data: String = response.bodyAsText()
                // The blank check runs before the status check, so an error status with an empty
                // body also takes this branch.
                if (data.isBlank()) {
                    SeldaroLogger.e("PaymentNetwork", "create: null response or payload")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d("PaymentNetwork", "create: success")
                // A non-2xx status with a body, such as 400 with a JSON error, ends here as null;
                // the body is never parsed into an ApiError.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("PaymentNetwork", "create: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                // The nullable serializer lets a literal JSON null body decode to null instead of
                // throwing. Malformed JSON throws into the Throwable catch below, which also
                // reports null.
                onResult(json.decodeFromString(CreatePaymentResponse.serializer().nullable, data))
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Throwable) {
                SeldaroLogger.e("PaymentNetwork", "create failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

    override fun find(request: RetrievePaymentRequest, onResult: (FindPaymentResponse?) -> Unit) {
        // Same shape as retrieve: findAsync's failure reason is dropped and the callback receives
        // null.
        scope.launch { onResult(this@PaymentNetwork.findAsync(request).getOrNull()) }
    }

    /**
     * Async retrieve route — returns [Result] instead of nullable callback.
     */
    suspend fun retrieveAsync(request: RetrievePaymentRequest): Result<RetrievePaymentResponse> {
        val tag = "PaymentNetwork"
        val op = "retrieve"
        // Every exit returns a Result except cancellation, which is rethrown so structured
        // concurrency still works.
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/payment/", "RETRIEVE_PAYMENT")
            val response: HttpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val status = response.status.value
            // A failure while reading the body is passed back as it is, before the status is even
            // checked.
            val bodyResult = readCappedResponseBody(response, tag, op)
            bodyResult.exceptionOrNull()?.let { return Result.failure(it) }
            val data = bodyResult.getOrThrow()
            // Status is checked before blankness. For example, a 503 with an empty body goes to
            // apiErrorForErrorBody(503, "") rather than producing empty_response.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, data))
            }
            // Only a 2xx response reaches this point, so empty_response always carries a success
            // status, such as 204.
            if (data.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            // The inner try separates bad JSON on a 2xx reply from transport errors. For example,
            // a 200 whose body is "{" yields ApiError.Server("decode_error", …, 200) instead of a
            // network_error.
            val decoded = try {
                json.decodeFromString(RetrievePaymentResponse.serializer(), data)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
            SeldaroLogger.d(tag, "$op: success")
            Result.success(decoded)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Async create route — returns [Result] instead of nullable callback.
     */
    suspend fun createAsync(request: CreatePaymentRequest): Result<CreatePaymentResponse> {
        val tag = "PaymentNetwork"
        val op = "create"
        // The key is computed outside the try, so an exception from IdempotencyKey.forRequest
        // leaves createAsync as a thrown exception rather than as Result.failure.
        val idempotencyKey = paymentIdempotencyKey(request)
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/payment/", "CREATE_PAYMENT")
            val response: HttpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                // The create path sends this header and retrieve and find do not, so a retried
                // create can be matched to the first attempt by its key.
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, op)
            bodyResult.exceptionOrNull()?.let { return Result.failure(it) }
            val data = bodyResult.getOrThrow()
            // The status check runs before the blank check, as in retrieveAsync, so an error body,
            // blank or not, goes to apiErrorForErrorBody with its status.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, data))
            }
            if (data.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            val decoded = try {
                // The non-null serializer is used here, so a JSON null body fails as decode_error,
                // whereas create's callback path would pass null.
                json.decodeFromString(CreatePaymentResponse.serializer(), data)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
            SeldaroLogger.d(tag, "$op: success")
            Result.success(decoded)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Async find route — returns [Result] instead of nullable callback.
     */
    suspend fun findAsync(request: RetrievePaymentRequest): Result<FindPaymentResponse> {
        val tag = "PaymentNetwork"
        val op = "find"
        return try {
            // find posts the same RetrievePaymentRequest as retrieve and differs only in the
            // endpoint key and the response type it decodes.
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/payment/", "FIND_PAYMENT")
            val response: HttpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, op)
            bodyResult.exceptionOrNull()?.let { return Result.failure(it) }
            val data = bodyResult.getOrThrow()
            // The error ordering matches the other two methods: body-read failure first, then HTTP
            // status, then blank body, then decode.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, data))
            }
            if (data.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            val decoded = try {
                json.decodeFromString(FindPaymentResponse.serializer(), data)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
            SeldaroLogger.d(tag, "$op: success")
            Result.success(decoded)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Mapped through the shared helper, so find, retrieve and create report thrown HTTP
            // errors in the same form.
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // The fallback Network error keeps the original throwable as its cause, so callers can
            // still inspect it.
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

}
