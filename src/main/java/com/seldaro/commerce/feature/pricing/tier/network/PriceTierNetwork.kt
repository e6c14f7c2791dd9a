/*
 * Sends create, update, delete and retrieve calls for price tiers to the pricing REST endpoint as
 * JSON POST requests, each carrying an Idempotency-Key header. There are two families of methods.
 * The callback methods launch work on the class's own coroutine scope and collapse every failure
 * into a null or empty-list result. The suspend ...Async methods run in the caller's coroutine and
 * return a Result whose failure is an ApiError telling a timeout, a network error, an HTTP error
 * and an undecodable body apart. Both families share the same Json instance, url() builder and
 * client, and both rethrow cancellation rather than turn it into a result.
 */
package com.seldaro.commerce.feature.pricing.tier.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.pricing.model.PriceTier
import com.seldaro.core.feature.pricing.network.CreatePriceTierRequest
import com.seldaro.core.feature.pricing.network.DeletePriceTierRequest
import com.seldaro.core.feature.pricing.network.RetrievePriceTierRequest
import com.seldaro.core.feature.pricing.network.UpdatePriceTierRequest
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
import kotlinx.serialization.json.Json

import org.koin.mp.KoinPlatform

/**
 * Holds no per-request state, so calls may overlap; the only shared members are the Json instance
 * and the long-lived scope that backs the callback methods.
 */
class PriceTierNetwork : IPriceTierNetwork {
    /**
     * Both encoding of request bodies and decoding of responses go through this one shared
     * configuration, so changing it changes what every method here accepts from the server.
     */
    internal val json: Json = AppJson.json

    /**
     * SupervisorJob keeps a failure in one launched request from cancelling the scope and its
     * other requests. Dispatchers.Default means every onResult callback runs on a background
     * thread, so callers that touch UI state must switch threads themselves.
     */
    private val scope = CoroutineScope(
        SupervisorJob() +
                Dispatchers.Default +
                SeldaroScope.loggingExceptionHandler(TAG)
    )

    companion object {
        private const val TAG = "PriceTierNetwork"

        // Returns whatever instance the Koin graph supplies for this type, so Koin must already be
        // started and must define PriceTierNetwork, or this call throws.
        fun shared(): PriceTierNetwork {
            return KoinPlatform.getKoin().get()
        }
    }

    /**
     * The endpoint is looked up from SeldaroConfig on every call rather than cached, so a
     * configuration change applies to the next request; action is one of CREATE, UPDATE, DELETE or
     * RETRIEVE.
     */
    internal fun url(action: String): String = SeldaroConfig.shared().getRestApiEndPointFor(
        "/api/pricing/tier/",
        action
    )

    override fun create(
        request: CreatePriceTierRequest,
        onResult: (PriceTier?) -> Unit
    ) {
        // The launch returns at once, and the result arrives later through onResult on a Default
        // dispatcher thread; nothing is returned to the caller to await or cancel.
        scope.launch {
            // Becomes true just before the callback runs, so if onResult itself throws, the catch
            // below logs the error but does not call onResult a second time.
            var delivered = false
            try {
                // A new key is obtained on each invocation, so two separate calls with the same
                // request carry different keys.
                val idempotencyKey = IdempotencyKey.fresh()
                val response = seldaroClient.post(url("CREATE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(
                        json.encodeToString(
                            CreatePriceTierRequest.serializer(),
                            request
                        )
                    )
                }

                val responseText = response.bodyAsText()
                // The blank check runs before the status check, so a failed status with an empty
                // body and a failed status with a JSON error body both end as onResult(null) along
                // different paths.
                if (responseText.isBlank()) {
                    SeldaroLogger.e(TAG, "create: null response or payload")
                    onResult(null)
                    return@launch
                }

                SeldaroLogger.d(TAG, "create: success")

                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "create: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }

                // Decoding as a nullable type means a literal JSON null body gives onResult(null),
                // while malformed JSON throws and reaches the catch, which also reports null.
                val priceTier = json.decodeFromString<PriceTier?>(responseText)
                delivered = true
                onResult(priceTier)
            } catch (e: Throwable) {
                // Cancellation is rethrown so the coroutine ends as cancelled instead of reporting
                // a null result. Every other Throwable raised before the result is delivered,
                // including a decode failure, becomes onResult(null).
                if (e is CancellationException) throw e
                SeldaroLogger.e(TAG, "create failed: ${e.message}", e)
                if (!delivered) onResult(null)
            }
        }
    }

    /**
     * Follows the same sequence and failure rules as create, but posts an UpdatePriceTierRequest
     * to the UPDATE action.
     */
    override fun update(
        request: UpdatePriceTierRequest,
        onResult: (PriceTier?) -> Unit
    ) {
        scope.launch {
            var delivered = false
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val response = seldaroClient.post(url("UPDATE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(
                        json.encodeToString(
                            UpdatePriceTierRequest.serializer(),
                            request
                        )
                    )
                }

                val responseText = response.bodyAsText()
                if (responseText.isBlank()) {
                    SeldaroLogger.e(TAG, "update: null response or payload")
                    onResult(null)
                    return@launch
                }

                SeldaroLogger.d(TAG, "update: success")

                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "update: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }

                val priceTier = json.decodeFromString<PriceTier?>(responseText)
                delivered = true
                onResult(priceTier)
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                SeldaroLogger.e(TAG, "update failed: ${e.message}", e)
                // Any non-cancellation failure, such as a connection error or a decode failure, is
                // logged and reported as null unless the callback already ran.
                if (!delivered) onResult(null)
            }
        }
    }

    /**
     * The caller passes only the id, and this method builds the request body itself; the deleted
     * or returned tier comes back through the same nullable callback as create.
     */
    override fun delete(id: String, onResult: (PriceTier?) -> Unit) {
        scope.launch {
            var delivered = false
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val request = DeletePriceTierRequest(id)
                val response = seldaroClient.post(url("DELETE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(
                        json.encodeToString(
                            DeletePriceTierRequest.serializer(),
                            request
                        )
                    )
                }

                val responseText = response.bodyAsText()
                if (responseText.isBlank()) {
                    SeldaroLogger.e(TAG, "delete: null response or payload")
                    onResult(null)
                    return@launch
                }

                SeldaroLogger.d(TAG, "delete: success")

                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "delete: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }

                val priceTier = json.decodeFromString<PriceTier?>(responseText)
                delivered = true
                onResult(priceTier)
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                SeldaroLogger.e(TAG, "delete failed: ${e.message}", e)
                // As in the other callback methods, a throw from inside onResult after delivery is
                // only logged, never reported twice.
                if (!delivered) onResult(null)
            }
        }
    }

    /**
     * Both filters are optional and are sent as they are, so null values go to the server
     * unchanged; the callback never receives null, only a list that may be empty.
     */
    override fun retrieve(
        productId: String?,
        priceRuleId: String?,
        onResult: (List<PriceTier>) -> Unit
    ) {
        scope.launch {
            var delivered = false
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                // The constructor takes priceRuleId first and productId second, the reverse of
                // this method's parameter order, so the arguments must stay positioned this way.
                val request = RetrievePriceTierRequest(priceRuleId, productId)
                val response = seldaroClient.post(url("RETRIEVE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(
                        json.encodeToString(
                            RetrievePriceTierRequest.serializer(),
                            request
                        )
                    )
                }

                val responseText = response.bodyAsText()
                if (responseText.isBlank()) {
                    SeldaroLogger.e(TAG, "retrieve: null response or payload")
                    onResult(emptyList())
                    return@launch
                }

                SeldaroLogger.d(TAG, "retrieve: success")

                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "retrieve: HTTP ${response.status.value}")
                    onResult(emptyList())
                    return@launch
                }

                // A body of JSON null decodes to null and is turned into emptyList() below, so
                // callers cannot tell "no tiers" apart from a null payload.
                val list = json.decodeFromString<List<PriceTier>?>(responseText)
                delivered = true
                onResult(list ?: emptyList())
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                SeldaroLogger.e(TAG, "retrieve failed: ${e.message}", e)
                // Blank bodies, failed statuses and exceptions all reach the callback as
                // emptyList(), the same value a successful empty result produces.
                if (!delivered) onResult(emptyList())
            }
        }
    }

    /**
     * Delegates to retrieve with no price rule filter, so it shares that method's thread,
     * empty-list and cancellation behaviour.
     */
    override fun findByProduct(
        productId: String,
        onResult: (List<PriceTier>) -> Unit
    ) {
        retrieve(
            productId = productId,
            priceRuleId = null,
            onResult = onResult
        )
    }

    /**
     * Non-callback variant of [create] — POSTs directly into a
     * [Result] from the calling coroutine; cancellation is rethrown.
     */
    suspend fun createAsync(request: CreatePriceTierRequest): Result<PriceTier> {
        // The key is obtained outside the try, so an exception thrown by IdempotencyKey.fresh()
        // reaches the caller directly instead of becoming a Result.failure.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val response = seldaroClient.post(url("CREATE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(CreatePriceTierRequest.serializer(), request))
            }
            val status = response.status.value
            // readCappedResponseBody yields a Result. On failure, getOrElse returns that failure
            // from createAsync at once, so none of the checks below run.
            val responseText = readCappedResponseBody(response, TAG, "create").getOrElse { return Result.failure(it) }
            // Unlike the callback create, the status is checked before the body is checked for
            // blank. For example, a 404 with an empty body goes to apiErrorForErrorBody(404, "")
            // rather than to empty_response.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "create: HTTP error (${status})")
                return Result.failure(apiErrorForErrorBody(status, responseText))
            }
            // Only reached with a 2xx status, so a 200 whose body is only whitespace becomes
            // ApiError.Server("empty_response", ..., 200).
            if (responseText.isBlank()) {
                SeldaroLogger.e(TAG, "create: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                // Decodes as a non-null PriceTier, so a 2xx body of JSON null throws here and is
                // reported as decode_error, not as success.
                val decoded = json.decodeFromString<PriceTier>(responseText)
                SeldaroLogger.d(TAG, "create: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "create: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, "create"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "create timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "create I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "create failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Non-callback variant of [update].
     */
    suspend fun updateAsync(request: UpdatePriceTierRequest): Result<PriceTier> {
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val response = seldaroClient.post(url("UPDATE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(UpdatePriceTierRequest.serializer(), request))
            }
            val status = response.status.value
            // Failure handling and the order of checks match createAsync: capped read, then
            // status, then blank body, then decode.
            val responseText = readCappedResponseBody(response, TAG, "update").getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "update: HTTP error (${status})")
                return Result.failure(apiErrorForErrorBody(status, responseText))
            }
            if (responseText.isBlank()) {
                SeldaroLogger.e(TAG, "update: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val decoded = json.decodeFromString<PriceTier>(responseText)
                SeldaroLogger.d(TAG, "update: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "update: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, "update"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "update timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "update I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "update failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Non-callback variant of [delete].
     */
    suspend fun deleteAsync(id: String): Result<PriceTier> {
        // As in createAsync, the key is obtained outside the try, so only the building of the
        // request and what follows is covered by the error mapping.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            // Building DeletePriceTierRequest inside the try means an exception from its
            // construction is mapped to network_error instead of escaping.
            val request = DeletePriceTierRequest(id)
            val response = seldaroClient.post(url("DELETE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(DeletePriceTierRequest.serializer(), request))
            }
            val status = response.status.value
            val responseText = readCappedResponseBody(response, TAG, "delete").getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "delete: HTTP error (${status})")
                return Result.failure(apiErrorForErrorBody(status, responseText))
            }
            if (responseText.isBlank()) {
                SeldaroLogger.e(TAG, "delete: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val decoded = json.decodeFromString<PriceTier>(responseText)
                SeldaroLogger.d(TAG, "delete: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "delete: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Each operation passes its own name, so errors from this path are labelled "delete".
            Result.failure(apiErrorForResponseException(e, TAG, "delete"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "delete timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "delete I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "delete failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Non-callback variant of [retrieve].
     */
    suspend fun retrieveAsync(
        productId: String? = null,
        priceRuleId: String? = null,
    ): Result<List<PriceTier>> {
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            // Arguments are passed positionally with priceRuleId first, the same order the
            // callback retrieve uses.
            val request = RetrievePriceTierRequest(priceRuleId, productId)
            val response = seldaroClient.post(url("RETRIEVE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(RetrievePriceTierRequest.serializer(), request))
            }
            val status = response.status.value
            val responseText = readCappedResponseBody(response, TAG, "retrieve").getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "retrieve: HTTP error (${status})")
                return Result.failure(apiErrorForErrorBody(status, responseText))
            }
            if (responseText.isBlank()) {
                SeldaroLogger.e(TAG, "retrieve: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                // Decodes as a non-null list, so a 2xx JSON null body becomes decode_error here,
                // whereas the callback retrieve maps it to an empty list.
                val decoded = json.decodeFromString<List<PriceTier>>(responseText)
                SeldaroLogger.d(TAG, "retrieve: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "retrieve: 2xx body failed to decode: ${e.message}", e)
                // A decode failure keeps the HTTP status in the ApiError, which tells a malformed
                // 2xx response apart from a network failure that has no status.
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, "retrieve"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "retrieve timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "retrieve I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // As in the other Async methods, this final clause turns any remaining
            // non-cancellation throwable into a network_error failure.
            SeldaroLogger.e(TAG, "retrieve failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Non-callback variant of [findByProduct].
     */
    suspend fun findByProductAsync(productId: String): Result<List<PriceTier>> =
        retrieveAsync(productId = productId, priceRuleId = null)

}
