/*
 * Sends inventory barcode create, update, retrieve and delete requests as JSON POSTs to one REST
 * path, with the operation picked only by the endpoint name passed to SeldaroConfig. Each
 * operation has two forms: a callback form from IBarcodeNetwork that turns every failure into
 * onResult(null), and an Async form that returns a Result holding a typed ApiError. Both forms
 * resolve the URL, attach an Idempotency-Key from IdempotencyKey.fresh(), post through
 * seldaroClient, read the body as text and decode it into the matching response type. Every method
 * rethrows CancellationException so coroutine cancellation still propagates.
 */
package com.seldaro.commerce.feature.inventory.barcode.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.barCode.network.CreateBarcodeRequest
import com.seldaro.core.feature.inventory.barCode.network.CreateBarcodeResponse
import com.seldaro.core.feature.inventory.barCode.network.RetrieveBarcodeRequest
import com.seldaro.core.feature.inventory.barCode.network.RetrieveBarcodeResponse
import com.seldaro.core.feature.inventory.barCode.network.UpdateBarcodeRequest
import com.seldaro.core.feature.inventory.barCode.network.UpdateBarcodeResponse
import com.seldaro.core.feature.inventory.network.DeleteBarcodeRequest
import com.seldaro.core.feature.inventory.network.DeleteBarcodeResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient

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
import kotlinx.serialization.json.Json

import org.koin.mp.KoinPlatform

/**
 * Holds no per-call state apart from the json field; each call builds its own URL, key, response
 * and body locally.
 */
class BarcodeNetwork : BaseNetwork(),
    IBarcodeNetwork {
    /**
     * Used only by the four Async methods. The callback methods decode with decoder instead, so
     * changing this parser's settings does not affect them.
     */
    val json: Json = AppJson.json

    /**
     * Passes a decoded response to onResult only for a 2xx status with a non-blank body that
     * decodes; every other normal outcome passes null. Callers cannot tell a blank body, an error
     * status, a decode failure and a network failure apart, because all of them become null.
     * Cancellation, and an exception from the URL lookup above the try, leave without calling
     * onResult.
     */
    override suspend fun create(
        request: CreateBarcodeRequest,
        onResult: (CreateBarcodeResponse?) -> Unit,
    ) {
        // Resolved outside the try, so an exception from the endpoint lookup propagates out of
        // create. The Async form does this lookup inside its try.
        val url = SeldaroConfig.shared().getRestApiEndPointFor(
            api = "/api/inventory/Barcode/",
            name = "CREATE_PRODUCT_Barcode",
        )
        try {
            // Made inside each call, so nothing links this key to one used by a later call of the
            // method.
            val idemKey = IdempotencyKey.fresh()
            val resp: HttpResponse =
                seldaroClient.post(url) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idemKey)
                    setBody(request)
                }
            // Reads the whole body as text with no size cap. The Async forms use
            // readCappedResponseBody instead.
            val text = resp.bodyAsText()

            // Checked before the status. A blank body is therefore reported as null whatever the
            // status; for example, an empty 500 logs this message rather than the HTTP one.
            if (text.isBlank()) {
                SeldaroLogger.e("BarcodeNetwork", "create: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("BarcodeNetwork", "create: success")

            // Only 2xx bodies are decoded. Because the serializer is nullable, a body of literal
            // JSON null reaches onResult as null. Malformed JSON throws into the Throwable catch
            // below, which also reports null.
            if (resp.status.isSuccess()) {
                onResult(
                    decoder.decodeFromString(
                        CreateBarcodeResponse.serializer().nullable,
                        text,
                    ),
                )
            } else {
                SeldaroLogger.e("BarcodeNetwork", "create: HTTP ${resp.status.value}")
                onResult(null)
            }
        } catch (e: CancellationException) {
            // Must come before the Throwable catch. Without it, cancelling the calling coroutine
            // would be swallowed and turned into onResult(null).
            throw e
        } catch (t: Throwable) {
            // Any other failure, such as I/O errors, timeouts or decode errors, is logged with its
            // stack trace and flattened to null.
            SeldaroLogger.e(
                "BarcodeNetwork",
                "create failed: ${t.message}",
                t,
            )
            onResult(null)
        }
    }

    /**
     * Follows the same flow as create, using the UPDATE_PRODUCT_Barcode name and
     * UpdateBarcodeResponse. The four callback methods differ only in endpoint name, log text and
     * serializer, so a change to the flow must be repeated in each.
     */
    override suspend fun update(
        request: UpdateBarcodeRequest,
        onResult: (UpdateBarcodeResponse?) -> Unit,
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor(
            api = "/api/inventory/Barcode/",
            name = "UPDATE_PRODUCT_Barcode",
        )
        try {
            val idemKey = IdempotencyKey.fresh()
            val resp: HttpResponse =
                seldaroClient.post(url) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idemKey)
                    setBody(request)
                }
            val text = resp.bodyAsText()

            // As in create, a blank body wins over the status check and yields null.
            if (text.isBlank()) {
                SeldaroLogger.e("BarcodeNetwork", "update: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("BarcodeNetwork", "update: success")

            // A 2xx body of JSON null yields null here, the same as a failure.
            if (resp.status.isSuccess()) {
                onResult(
                    decoder.decodeFromString(
                        UpdateBarcodeResponse.serializer().nullable,
                        text,
                    ),
                )
            } else {
                SeldaroLogger.e("BarcodeNetwork", "update: HTTP ${resp.status.value}")
                onResult(null)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            SeldaroLogger.e(
                "BarcodeNetwork",
                "update failed: ${t.message}",
                t,
            )
            onResult(null)
        }
    }

    /**
     * Follows the same flow as create, using the RETRIEVE_PRODUCT_Barcode name. A read is still
     * sent as a POST with a JSON body and an Idempotency-Key.
     */
    override suspend fun retrieve(
        request: RetrieveBarcodeRequest,
        onResult: (RetrieveBarcodeResponse?) -> Unit,
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor(
            api = "/api/inventory/Barcode/",
            name = "RETRIEVE_PRODUCT_Barcode",
        )
        try {
            val idemKey = IdempotencyKey.fresh()
            val resp: HttpResponse =
                seldaroClient.post(url) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idemKey)
                    setBody(request)
                }
            val text = resp.bodyAsText()

            if (text.isBlank()) {
                SeldaroLogger.e("BarcodeNetwork", "retrieve: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("BarcodeNetwork", "retrieve: success")

            // Non-2xx responses are logged with their status code but never decoded, so any error
            // details in the body are discarded.
            if (resp.status.isSuccess()) {
                onResult(
                    decoder.decodeFromString(
                        RetrieveBarcodeResponse.serializer().nullable,
                        text,
                    ),
                )
            } else {
                SeldaroLogger.e("BarcodeNetwork", "retrieve: HTTP ${resp.status.value}")
                onResult(null)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            SeldaroLogger.e(
                "BarcodeNetwork",
                "retrieve failed: ${t.message}",
                t,
            )
            onResult(null)
        }
    }

    /**
     * Follows the same flow as create, using the DELETE_PRODUCT_Barcode name. Its request and
     * response types are imported from a different package than the other three operations, but
     * the call pattern is identical.
     */
    override suspend fun delete(
        request: DeleteBarcodeRequest,
        onResult: (DeleteBarcodeResponse?) -> Unit,
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor(
            api = "/api/inventory/Barcode/",
            name = "DELETE_PRODUCT_Barcode",
        )
        try {
            val idemKey = IdempotencyKey.fresh()
            val resp: HttpResponse =
                seldaroClient.post(url) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idemKey)
                    setBody(request)
                }
            val text = resp.bodyAsText()

            if (text.isBlank()) {
                SeldaroLogger.e("BarcodeNetwork", "delete: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("BarcodeNetwork", "delete: success")

            // Decoding runs only for 2xx; a decode exception goes to the Throwable catch and
            // becomes null.
            if (resp.status.isSuccess()) {
                onResult(
                    decoder.decodeFromString(
                        DeleteBarcodeResponse.serializer().nullable,
                        text,
                    ),
                )
            } else {
                SeldaroLogger.e("BarcodeNetwork", "delete: HTTP ${resp.status.value}")
                onResult(null)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            SeldaroLogger.e(
                "BarcodeNetwork",
                "delete failed: ${t.message}",
                t,
            )
            onResult(null)
        }
    }

    /**
     * Returns Result.success only for a 2xx status with a non-blank body that decodes. Otherwise
     * it returns a failure whose ApiError depends on the cause: an error status goes through
     * apiErrorForErrorBody, a blank body becomes Server empty_response, an undecodable body
     * becomes Server decode_error, and a thrown exception becomes a ResponseException-derived
     * error, a Timeout or a Network error. Cancellation is rethrown, not wrapped.
     */
    suspend fun createAsync(request: CreateBarcodeRequest): Result<CreateBarcodeResponse> {
        val idemKey = IdempotencyKey.fresh()
        // Passed to the shared helpers so that their log lines name this class and operation.
        val tag = "BarcodeNetwork"
        val op = "create"
        return try {
            val url =
                SeldaroConfig.shared().getRestApiEndPointFor(
                        api = "/api/inventory/Barcode/",
                        name = "CREATE_PRODUCT_Barcode",
                    )

            val resp =
                seldaroClient.post(url) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idemKey)
                    setBody(request)
                }
            val httpStatus = resp.status.value
            // The return inside getOrElse exits createAsync itself and passes the helper's failure
            // through unchanged. The body is read before the status check so that error responses
            // carry their body into apiErrorForErrorBody.
            val bodyStr = resp.readCappedResponseBody(tag, op).getOrElse { return Result.failure(it) }

            // Status is checked before blankness, so an error status with an empty body still
            // yields the status-based error. For example, a 503 with no body goes to
            // apiErrorForErrorBody(503, body), not empty_response.
            if (!resp.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($httpStatus)")
                return Result.failure(apiErrorForErrorBody(httpStatus, bodyStr))
            }

            // Reached only for 2xx. A 204, or a 200 whose body is only whitespace, ends here with
            // code empty_response and the real status in httpCode.
            if (bodyStr.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = httpStatus,
                    ),
                )
            }

            // The inner try keeps decode failures apart from transport failures: a 200 with
            // malformed JSON becomes Server decode_error with httpCode 200, not a Network error.
            // It catches Exception, so an Error thrown while decoding falls through to the outer
            // Throwable branch.
            try {
                val decoded = json.decodeFromString(CreateBarcodeResponse.serializer(), bodyStr)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (ce: CancellationException) {
                // Rethrown here because the Exception catch below would otherwise capture it as a
                // decode error.
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = httpStatus,
                    ),
                )
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ResponseException) {
            // Reached only if seldaroClient throws ResponseException for an error status. The
            // helper builds the ApiError and receives tag and op; this branch writes no log line
            // itself.
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            // Must stay ahead of the IOException catch: Ktor's HttpRequestTimeoutException is an
            // IOException subclass, so swapping the order would report timeouts as network_error.
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Other I/O failures, such as a dropped connection, map to ApiError.Network with code
            // network_error.
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e),
            )
        } catch (t: Throwable) {
            // Remaining throwables, including a failure in the endpoint lookup above, also map to
            // network_error. That code therefore does not prove the network was at fault.
            SeldaroLogger.e(tag, "$op failed: ${t.message}", t)
            Result.failure(
                ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t),
            )
        }
    }

    /**
     * Uses the same classification as createAsync, with the UPDATE_PRODUCT_Barcode name and
     * UpdateBarcodeResponse. The four Async methods differ only in op, endpoint name and
     * serializer.
     */
    suspend fun updateAsync(request: UpdateBarcodeRequest): Result<UpdateBarcodeResponse> {
        val idemKey = IdempotencyKey.fresh()
        val tag = "BarcodeNetwork"
        val op = "update"
        return try {
            val url =
                SeldaroConfig.shared().getRestApiEndPointFor(
                        api = "/api/inventory/Barcode/",
                        name = "UPDATE_PRODUCT_Barcode",
                    )

            val resp =
                seldaroClient.post(url) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idemKey)
                    setBody(request)
                }
            val httpStatus = resp.status.value
            // A failure while reading the capped body returns immediately, before the status is
            // examined.
            val bodyStr = resp.readCappedResponseBody(tag, op).getOrElse { return Result.failure(it) }

            if (!resp.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($httpStatus)")
                return Result.failure(apiErrorForErrorBody(httpStatus, bodyStr))
            }

            if (bodyStr.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = httpStatus,
                    ),
                )
            }

            try {
                // The non-nullable serializer is used here, unlike the nullable one in the
                // callback update.
                val decoded = json.decodeFromString(UpdateBarcodeResponse.serializer(), bodyStr)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = httpStatus,
                    ),
                )
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e),
            )
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${t.message}", t)
            Result.failure(
                ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t),
            )
        }
    }

    /**
     * Uses the same classification as createAsync, with the RETRIEVE_PRODUCT_Barcode name and
     * RetrieveBarcodeResponse.
     */
    suspend fun retrieveAsync(request: RetrieveBarcodeRequest): Result<RetrieveBarcodeResponse> {
        val idemKey = IdempotencyKey.fresh()
        val tag = "BarcodeNetwork"
        val op = "retrieve"
        return try {
            val url =
                SeldaroConfig.shared().getRestApiEndPointFor(
                        api = "/api/inventory/Barcode/",
                        name = "RETRIEVE_PRODUCT_Barcode",
                    )

            val resp =
                seldaroClient.post(url) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idemKey)
                    setBody(request)
                }
            val httpStatus = resp.status.value
            val bodyStr = resp.readCappedResponseBody(tag, op).getOrElse { return Result.failure(it) }

            if (!resp.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($httpStatus)")
                // Any non-2xx status, such as a 404 for a missing barcode, is mapped only by
                // apiErrorForErrorBody from the status and body text.
                return Result.failure(apiErrorForErrorBody(httpStatus, bodyStr))
            }

            if (bodyStr.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = httpStatus,
                    ),
                )
            }

            try {
                // Decode errors here become Server decode_error carrying the 2xx status, not
                // Network errors.
                val decoded = json.decodeFromString(RetrieveBarcodeResponse.serializer(), bodyStr)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = httpStatus,
                    ),
                )
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e),
            )
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${t.message}", t)
            Result.failure(
                ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t),
            )
        }
    }

    /**
     * Uses the same classification as createAsync, with the DELETE_PRODUCT_Barcode name and
     * DeleteBarcodeResponse.
     */
    suspend fun deleteAsync(request: DeleteBarcodeRequest): Result<DeleteBarcodeResponse> {
        val idemKey = IdempotencyKey.fresh()
        val tag = "BarcodeNetwork"
        val op = "delete"
        return try {
            val url =
                SeldaroConfig.shared().getRestApiEndPointFor(
                        api = "/api/inventory/Barcode/",
                        name = "DELETE_PRODUCT_Barcode",
                    )

            val resp =
                seldaroClient.post(url) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idemKey)
                    setBody(request)
                }
            val httpStatus = resp.status.value
            // The body is read even for error statuses, so that apiErrorForErrorBody can use it
            // below.
            val bodyStr = resp.readCappedResponseBody(tag, op).getOrElse { return Result.failure(it) }

            if (!resp.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($httpStatus)")
                return Result.failure(apiErrorForErrorBody(httpStatus, bodyStr))
            }

            if (bodyStr.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = httpStatus,
                    ),
                )
            }

            try {
                val decoded = json.decodeFromString(DeleteBarcodeResponse.serializer(), bodyStr)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = httpStatus,
                    ),
                )
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            // When the timeout carries no message, the fallback text "Request timed out" is used.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e),
            )
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${t.message}", t)
            Result.failure(
                ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t),
            )
        }
    }

    /**
     * shared() requires Koin to be started with a BarcodeNetwork definition; otherwise get()
     * throws. Whether repeated calls return the same instance depends on how that definition is
     * registered.
     */
    companion object {
        // Resolved from the Koin root scope.
        fun shared(): BarcodeNetwork = KoinPlatform.getKoin().get()
    }
}
