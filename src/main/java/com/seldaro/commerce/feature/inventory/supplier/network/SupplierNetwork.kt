/*
 * Sends supplier get, create, update and delete calls to the REST API as JSON POSTs and turns each
 * reply into a typed value. Each operation comes in two forms. The callback form reports every
 * failure as a single null. The Async form returns a Result whose failure carries an ApiError for
 * blank bodies, HTTP errors, decode errors, timeouts or I/O errors. Both forms build the URL from
 * SeldaroConfig using the same path plus an action word, attach a freshly generated
 * Idempotency-Key, and post the request through seldaroClient. The methods keep no state of their
 * own between calls, and coroutine cancellation is always rethrown rather than reported.
 */
package com.seldaro.commerce.feature.inventory.supplier.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.supplier.network.CreateSupplierRequest
import com.seldaro.core.feature.inventory.supplier.network.CreateSupplierResponse
import com.seldaro.core.feature.inventory.supplier.network.DeleteSupplierRequest
import com.seldaro.core.feature.inventory.supplier.network.DeleteSupplierResponse
import com.seldaro.core.feature.inventory.supplier.network.RetrieveSupplierRequest
import com.seldaro.core.feature.inventory.supplier.network.RetrieveSupplierResponse
import com.seldaro.core.feature.inventory.supplier.network.UpdateSupplierRequest
import com.seldaro.core.feature.inventory.supplier.network.UpdateSupplierResponse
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
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable
import org.koin.mp.KoinPlatform

/**
 * The four callback methods fulfil ISupplierNetwork. The Async variants are extra public members,
 * so callers reach them only through the concrete type.
 */
class SupplierNetwork : BaseNetwork(), ISupplierNetwork {
    companion object {
        /**
         * Resolves the instance from Koin's global container, so Koin must be started with a
         * SupplierNetwork definition before the first call. Whether repeated calls return the same
         * object depends on that definition.
         */
        fun shared(): SupplierNetwork = KoinPlatform.getKoin().get<SupplierNetwork>()
    }

    /**
     * On the normal paths onResult runs once: with the decoded value for a 2xx non-blank body,
     * otherwise with null. Blankness is checked before status, so a 204 with no body and a 500
     * with no body both end in the first null branch. A 404 carrying a JSON error body ends in the
     * second.
     */
    override suspend fun retrieve(request: RetrieveSupplierRequest, onResult: (RetrieveSupplierResponse?) -> Unit) {
        val requestUrl =
            SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/supplier/", "get")
        // Set only just before the decoded value is handed over. If onResult itself throws after
        // that, the catch below does not invoke it a second time.
        var delivered = false
        try {
            // Created inside the try, so a failure while generating the key is logged and reported
            // as null.
            val idempotencyKey = IdempotencyKey.fresh()

            // Every action, including get, is sent as a POST. The operation differs only in the
            // action word passed to getRestApiEndPointFor.
            seldaroClient.post(requestUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.also { httpResponse ->
                val bodyText = httpResponse.bodyAsText()

                if (bodyText.isBlank()) {
                    SeldaroLogger.e("SupplierNetwork", "retrieve: null response or payload")
                    onResult(null)
                } else {
                    SeldaroLogger.d("SupplierNetwork", "retrieve: success")
                    if (!httpResponse.status.isSuccess()) {
                        SeldaroLogger.e("SupplierNetwork", "retrieve: HTTP ${httpResponse.status.value}")
                        onResult(null)
                    } else {
                        // The nullable serializer lets a body of exactly null decode to null and
                        // be delivered as a normal result. Malformed JSON throws and reaches the
                        // Throwable catch, which then sends null.
                        val decoded = decoder.decodeFromString(RetrieveSupplierResponse.serializer().nullable, bodyText)
                        delivered = true
                        onResult(decoded)
                    }
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation reaches the caller instead of turning into
            // onResult(null).
            throw e
        } catch (e: Throwable) {
            // Collapses URL lookup, network, body-read and decode failures alike into one logged
            // message.
            SeldaroLogger.e("SupplierNetwork", "retrieve failed: ${e.message}", e)
            if (!delivered) onResult(null)
        }
    }

    /**
     * Follows the same flow as retrieve, with the create action word and CreateSupplierResponse.
     * Callers cannot tell a rejected create from a network failure, because both arrive as null.
     */
    override suspend fun create(request: CreateSupplierRequest, onResult: (CreateSupplierResponse?) -> Unit) {
        val requestUrl =
            SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/supplier/", "create")
        // Guards against a double callback in the same way as retrieve: it becomes true only once
        // a decoded value is about to be passed on.
        var delivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()

            seldaroClient.post(requestUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.also { httpResponse ->
                val bodyText = httpResponse.bodyAsText()

                if (bodyText.isBlank()) {
                    SeldaroLogger.e("SupplierNetwork", "create: null response or payload")
                    onResult(null)
                } else {
                    SeldaroLogger.d("SupplierNetwork", "create: success")
                    // Reached only when the body has text, so the server's error text is logged by
                    // status code only and then discarded.
                    if (!httpResponse.status.isSuccess()) {
                        SeldaroLogger.e("SupplierNetwork", "create: HTTP ${httpResponse.status.value}")
                        onResult(null)
                    } else {
                        val decoded = decoder.decodeFromString(CreateSupplierResponse.serializer().nullable, bodyText)
                        delivered = true
                        onResult(decoded)
                    }
                }
            }
        } catch (e: CancellationException) {
            // Keeps cancellation from being swallowed by the Throwable clause below, which would
            // otherwise catch it.
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e("SupplierNetwork", "create failed: ${e.message}", e)
            if (!delivered) onResult(null)
        }
    }

    /**
     * Mirrors create for the update action. Every outcome other than a decodable 2xx body reaches
     * onResult as null.
     */
    override suspend fun update(request: UpdateSupplierRequest, onResult: (UpdateSupplierResponse?) -> Unit) {
        val requestUrl =
            SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/supplier/", "update")
        var delivered = false
        try {
            // A new key per invocation, so calling update twice with the same request sends two
            // different keys.
            val idempotencyKey = IdempotencyKey.fresh()

            seldaroClient.post(requestUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.also { httpResponse ->
                val bodyText = httpResponse.bodyAsText()

                if (bodyText.isBlank()) {
                    SeldaroLogger.e("SupplierNetwork", "update: null response or payload")
                    onResult(null)
                } else {
                    SeldaroLogger.d("SupplierNetwork", "update: success")
                    if (!httpResponse.status.isSuccess()) {
                        SeldaroLogger.e("SupplierNetwork", "update: HTTP ${httpResponse.status.value}")
                        onResult(null)
                    } else {
                        // A 2xx body that decodes to the JSON literal null is still marked
                        // delivered and passed on as null.
                        val decoded = decoder.decodeFromString(UpdateSupplierResponse.serializer().nullable, bodyText)
                        delivered = true
                        onResult(decoded)
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e("SupplierNetwork", "update failed: ${e.message}", e)
            if (!delivered) onResult(null)
        }
    }

    /**
     * Mirrors the other callback methods for the delete action, decoding into
     * DeleteSupplierResponse.
     */
    override suspend fun delete(request: DeleteSupplierRequest, onResult: (DeleteSupplierResponse?) -> Unit) {
        val requestUrl =
            SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/supplier/", "delete")
        var delivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()

            seldaroClient.post(requestUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.also { httpResponse ->
                val bodyText = httpResponse.bodyAsText()

                // An empty 2xx reply to a delete is reported as null, the same as a failure.
                if (bodyText.isBlank()) {
                    SeldaroLogger.e("SupplierNetwork", "delete: null response or payload")
                    onResult(null)
                } else {
                    SeldaroLogger.d("SupplierNetwork", "delete: success")
                    if (!httpResponse.status.isSuccess()) {
                        SeldaroLogger.e("SupplierNetwork", "delete: HTTP ${httpResponse.status.value}")
                        onResult(null)
                    } else {
                        val decoded = decoder.decodeFromString(DeleteSupplierResponse.serializer().nullable, bodyText)
                        delivered = true
                        onResult(decoded)
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e("SupplierNetwork", "delete failed: ${e.message}", e)
            // Sends null only when no decoded value was already handed to onResult.
            if (!delivered) onResult(null)
        }
    }

    /**
     * Succeeds only for a 2xx status with a non-blank body that decodes into a
     * RetrieveSupplierResponse. Every other outcome is a failure whose ApiError subtype tells the
     * caller which stage failed.
     */
    suspend fun retrieveAsync(request: RetrieveSupplierRequest): Result<RetrieveSupplierResponse> {
        // Generated before the try, a fresh key for each invocation.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "SupplierNetwork"
        val op = "retrieve"

        return try {
            // Reads the client once into a local inside the try, so a failure while obtaining it
            // is caught below and reported as network_error.
            val seldaroClient = seldaroClient
            val requestUrl =
                SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/supplier/", "get")

            val httpResponse: HttpResponse = seldaroClient.post(requestUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            // Captured before the body is read, so every later ApiError can carry the numeric
            // status.
            val status = httpResponse.status.value
            // The body is read before the status check so that error responses keep their text for
            // apiErrorForErrorBody. If reading fails, the helper's own failure is returned
            // unchanged through a non-local return from the inline getOrElse.
            val bodyText = readCappedResponseBody(httpResponse, tag, op).getOrElse {
                return Result.failure(it)
            }
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                // For example, a 404 with body text becomes apiErrorForErrorBody(404, bodyText).
                // Turning that text into an ApiError is left to the helper.
                return Result.failure(apiErrorForErrorBody(status, bodyText))
            }
            // Reached only on 2xx. For example, a 204 with no content yields ApiError.Server with
            // code empty_response and status 204.
            if (bodyText.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                // The serializer is not nullable, so a body of null fails here and becomes
                // decode_error rather than a success.
                val decoded = decoder.decodeFromString(
                    RetrieveSupplierResponse.serializer(),
                    bodyText
                )
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", cause = e))
        }
    }

    /**
     * Uses the same stages and error mapping as retrieveAsync, with the create action word.
     * Success needs a decodable CreateSupplierResponse.
     */
    suspend fun createAsync(request: CreateSupplierRequest): Result<CreateSupplierResponse> {
        // Because the key is new on every call, retrying by calling createAsync again does not
        // reuse the previous key.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "SupplierNetwork"
        val op = "create"

        return try {
            val seldaroClient = seldaroClient
            val requestUrl =
                SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/supplier/", "create")

            val httpResponse: HttpResponse = seldaroClient.post(requestUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val status = httpResponse.status.value
            // A failed or over-limit body read returns here before the status is even inspected.
            val bodyText = readCappedResponseBody(httpResponse, tag, op).getOrElse {
                return Result.failure(it)
            }
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                // Unlike the callback form, a non-2xx reply keeps its body, so the caller gets a
                // structured error instead of null.
                return Result.failure(apiErrorForErrorBody(status, bodyText))
            }
            if (bodyText.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val decoded = decoder.decodeFromString(
                    CreateSupplierResponse.serializer(),
                    bodyText
                )
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                // The 2xx status is kept in the failure, so callers can tell a decode problem from
                // an HTTP error.
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", cause = e))
        }
    }

    /**
     * Uses the update action word with the same ordered checks: body read, then status, then
     * blankness, then decode.
     */
    suspend fun updateAsync(request: UpdateSupplierRequest): Result<UpdateSupplierResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "SupplierNetwork"
        val op = "update"

        return try {
            val seldaroClient = seldaroClient
            val requestUrl =
                SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/supplier/", "update")

            val httpResponse: HttpResponse = seldaroClient.post(requestUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val status = httpResponse.status.value
            // Because of this early return, no status check or decode runs when the body cannot be
            // read.
            val bodyText = readCappedResponseBody(httpResponse, tag, op).getOrElse {
                return Result.failure(it)
            }
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, bodyText))
            }
            if (bodyText.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                // An update answered with 2xx and an empty body is a failure here, although the
                // server accepted the status.
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val decoded = decoder.decodeFromString(
                    UpdateSupplierResponse.serializer(),
                    bodyText
                )
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Any logging for this case happens inside apiErrorForResponseException, since none is
            // done here.
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", cause = e))
        }
    }

    /**
     * Uses the delete action word and the same error mapping as the other Async methods. Success
     * requires a decodable DeleteSupplierResponse.
     */
    suspend fun deleteAsync(request: DeleteSupplierRequest): Result<DeleteSupplierResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "SupplierNetwork"
        val op = "delete"

        return try {
            val seldaroClient = seldaroClient
            val requestUrl =
                SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/supplier/", "delete")

            val httpResponse: HttpResponse = seldaroClient.post(requestUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val status = httpResponse.status.value
            val bodyText = readCappedResponseBody(httpResponse, tag, op).getOrElse {
                return Result.failure(it)
            }
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                // For example, a 409 with a JSON body is passed as (409, bodyText) and becomes
                // whatever ApiError that helper builds.
                return Result.failure(apiErrorForErrorBody(status, bodyText))
            }
            if (bodyText.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val decoded = decoder.decodeFromString(
                    DeleteSupplierResponse.serializer(),
                    bodyText
                )
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                // The exception message is embedded in the ApiError text, so callers see the
                // decoder's reason together with the status.
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            // Rethrown so a cancelled delete never becomes a Result.failure.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            // Only the fallback message differs from the catch-all below. Both clauses use the
            // code network_error and keep the exception as the cause.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", cause = e))
        }
    }

}
