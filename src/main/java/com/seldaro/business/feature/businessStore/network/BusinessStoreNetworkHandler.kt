/*
 * Wraps four store operations (create, retrieve, update and delete) as JSON POST calls to the
 * business store REST endpoint, and turns every outcome into a Kotlin Result. Each suspend Async
 * method builds its request and posts it through seldaroClient. It then reads the body with
 * readCappedResponseBody and either decodes a 2xx body into the typed response or maps the failure
 * to an ApiError variant. The callback methods launch the matching Async call on the class's own
 * coroutine scope and hand the unwrapped value to onResult. Delete goes one step further and
 * reduces its decoded response to a Boolean from its status text.
 */
package com.seldaro.business.feature.businessStore.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.business.store.model.BusinessStore
import com.seldaro.core.feature.business.store.network.CreateBusinessStoreResponse
import com.seldaro.core.feature.business.store.network.RetrieveBusinessStoreRequest
import com.seldaro.core.feature.business.store.network.RetrieveBusinessStoreResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.business.store.network.CreateBusinessStoreRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdRequest
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import java.io.IOException
import kotlinx.coroutines.SupervisorJob

private const val SUCCESS = "SUCCESS"

/**
 * Store handler implementation.
 *
 * Each endpoint is a JSON POST to the URL built by
 * [SeldaroConfig.getRestApiEndPointFor], sent through [seldaroClient].
 * Each call returns a [Result] whose failure carries an [ApiError].
 */
class BusinessStoreNetworkHandler : IBusinessStoreNetworkHandler {

    /**
     * SupervisorJob stops one failed launch from cancelling the scope, so later calls on the same
     * instance still run. Dispatchers.Default means onResult is invoked on a background thread, so
     * a caller that touches UI must switch threads itself. The SeldaroScope handler is part of the
     * context, so an exception that escapes a launched block, such as one thrown inside onResult,
     * is routed to it rather than back to the caller.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default +
            SeldaroScope.loggingExceptionHandler("BusinessStoreNetworkHandler"))

    /**
     * Decodes every 2xx response body in this class. Request bodies are serialized by setBody
     * through the client, not through this instance.
     */
    internal val json = AppJson.json

    override fun createStore(
        request: CreateBusinessStoreRequest,
        onResult: (CreateBusinessStoreResponse?) -> Unit
    ) {
        // Any failure reaches onResult as null (false for delete); the ApiError is not passed to
        // the caller. The same holds for the other three wrappers.
        scope.launch { onResult(createStoreAsync(request).getOrNull()) }
    }

    override fun retrieveStores(
        businessId: String,
        onResult: (RetrieveBusinessStoreResponse?) -> Unit
    ) {
        scope.launch { onResult(retrieveStoresAsync(businessId).getOrNull()) }
    }

    override fun updateStore(
        store: BusinessStore,
        onResult: (CreateBusinessStoreResponse?) -> Unit
    ) {
        scope.launch { onResult(updateStoreAsync(store).getOrNull()) }
    }

    /**
     * Unlike the other wrappers, a failure here looks the same as a server answer whose status is
     * not SUCCESS: both reach onResult as false.
     */
    override fun deleteStore(storeId: String, onResult: (Boolean) -> Unit) {
        scope.launch { onResult(deleteStoreAsync(storeId).getOrDefault(false)) }
    }

    /**
     * Returns the decoded create response only for a 2xx with a non-blank, decodable body; every
     * other outcome is a failure whose exception is an ApiError. The other three Async methods
     * follow the same steps and differ only in the request body, the action segment passed to
     * getRestApiEndPointFor and the response type.
     */
    suspend fun createStoreAsync(
        request: CreateBusinessStoreRequest
    ): Result<CreateBusinessStoreResponse> {
        val tag = "BusinessStoreNetworkHandler"
        val fn = "createStore"
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/business/store/", "create")
            ) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            // Captured before the body is read so the numeric status can be attached to any
            // ApiError built below, e.g. httpCode = 204 for an empty success.
            val code = response.status.value
            // A failure from readCappedResponseBody leaves the function at once through the return
            // inside getOrElse, skipping the status checks and the outer catch clauses and keeping
            // that failure as it is.
            val body = response.readCappedResponseBody(tag, fn)
                .getOrElse { return Result.failure(it) }
            if (response.status.isSuccess()) {
                // A 2xx with no content, such as a 204, is reported as empty_response instead of
                // being handed to the decoder; a body of only whitespace counts as blank too.
                if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$fn: blank response body")
                    return Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            httpCode = code
                        )
                    )
                }
                try {
                    val decoded = json.decodeFromString<CreateBusinessStoreResponse>(body)
                    SeldaroLogger.d(tag, "$fn: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$fn: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${e.message}",
                            httpCode = code
                        )
                    )
                }
            } else {
                // Non-2xx statuses hand their body to apiErrorForErrorBody, so a 404 with an error
                // JSON becomes apiErrorForErrorBody(404, body). This works because the body is
                // read before the status branch.
                SeldaroLogger.e(tag, "$fn: HTTP error ($code)")
                Result.failure(apiErrorForErrorBody(code, body))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, fn))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$fn timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    cause = e,
                    message = e.message ?: "Request timed out"
                )
            )
        } catch (e: IOException) {
            // Connection and stream failures become network_error, with a fixed fallback text when
            // the exception has no message.
            SeldaroLogger.e(tag, "$fn I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e
                )
            )
        } catch (e: Throwable) {
            // Catch-all for any other exception thrown in the try block. It gets the same
            // network_error code as I/O failures, so callers can tell the two apart only by the
            // message.
            SeldaroLogger.e(tag, "$fn failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e
                )
            )
        }
    }

    /**
     * Wraps businessId in a RetrieveBusinessStoreRequest and posts it to the retrieve action;
     * decoding and error mapping match createStoreAsync step for step.
     */
    suspend fun retrieveStoresAsync(
        businessId: String
    ): Result<RetrieveBusinessStoreResponse> {
        val tag = "BusinessStoreNetworkHandler"
        val fn = "retrieveStores"
        return try {
            val request = RetrieveBusinessStoreRequest(businessId)
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/business/store/", "retrieve")
            ) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val code = response.status.value
            val body = response.readCappedResponseBody(tag, fn)
                .getOrElse { return Result.failure(it) }
            if (response.status.isSuccess()) {
                if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$fn: blank response body")
                    return Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            httpCode = code
                        )
                    )
                }
                try {
                    val decoded = json.decodeFromString<RetrieveBusinessStoreResponse>(body)
                    SeldaroLogger.d(tag, "$fn: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$fn: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${e.message}",
                            httpCode = code
                        )
                    )
                }
            } else {
                SeldaroLogger.e(tag, "$fn: HTTP error ($code)")
                Result.failure(apiErrorForErrorBody(code, body))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, fn))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$fn timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    cause = e,
                    message = e.message ?: "Request timed out"
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$fn I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e
                )
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$fn failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e
                )
            )
        }
    }

    /**
     * Posts to the update action and decodes the reply as a CreateBusinessStoreResponse, the same
     * response type that create uses.
     */
    suspend fun updateStoreAsync(
        store: BusinessStore
    ): Result<CreateBusinessStoreResponse> {
        val tag = "BusinessStoreNetworkHandler"
        val fn = "updateStore"
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/business/store/", "update")
            ) {
                contentType(ContentType.Application.Json)
                // No request wrapper is built here; the BusinessStore object itself is the whole
                // body.
                setBody(store)
            }
            val code = response.status.value
            val body = response.readCappedResponseBody(tag, fn)
                .getOrElse { return Result.failure(it) }
            if (response.status.isSuccess()) {
                if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$fn: blank response body")
                    return Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            httpCode = code
                        )
                    )
                }
                try {
                    val decoded = json.decodeFromString<CreateBusinessStoreResponse>(body)
                    SeldaroLogger.d(tag, "$fn: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$fn: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${e.message}",
                            httpCode = code
                        )
                    )
                }
            } else {
                SeldaroLogger.e(tag, "$fn: HTTP error ($code)")
                Result.failure(apiErrorForErrorBody(code, body))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, fn))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$fn timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    cause = e,
                    message = e.message ?: "Request timed out"
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$fn I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e
                )
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$fn failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e
                )
            )
        }
    }

    /**
     * Produces a Boolean by decoding a DeleteStoreResponse and then applying the trailing map. A
     * decoded status equal to SUCCESS gives true and any other status gives a successful false, so
     * status "FAILED" becomes Result.success(false). Failures pass through map unchanged, and the
     * early return after readCappedResponseBody skips the map entirely.
     */
    suspend fun deleteStoreAsync(storeId: String): Result<Boolean> {
        val request = IdRequest(storeId)
        val tag = "BusinessStoreNetworkHandler"
        val fn = "deleteStore"
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/business/store/", "delete")
            ) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val code = response.status.value
            val body = response.readCappedResponseBody(tag, fn)
                .getOrElse { return Result.failure(it) }
            if (response.status.isSuccess()) {
                if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$fn: blank response body")
                    return Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            httpCode = code
                        )
                    )
                }
                try {
                    // Only the status field of this object is used afterwards, and the comparison
                    // in the trailing map is case-sensitive, so "success" yields false.
                    val decoded = json.decodeFromString<DeleteStoreResponse>(body)
                    SeldaroLogger.d(tag, "$fn: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$fn: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${e.message}",
                            httpCode = code
                        )
                    )
                }
            } else {
                SeldaroLogger.e(tag, "$fn: HTTP error ($code)")
                Result.failure(apiErrorForErrorBody(code, body))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, fn))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$fn timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    cause = e,
                    message = e.message ?: "Request timed out"
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$fn I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e
                )
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$fn failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e
                )
            )
        }.map { it.status == "SUCCESS" }
    }

    companion object {
        /**
         * Fetches the instance from SeldaroKoin. Each instance owns its own scope, so whether
         * callers share one scope depends on how this class is registered there.
         */
        fun shared(): BusinessStoreNetworkHandler = SeldaroKoin.get()
    }
}
