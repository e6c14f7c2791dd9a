/*
 * Sends warehouse stock create, update, delete, retrieve and two list requests as JSON POSTs under
 * one base path, and decodes the JSON reply. Each call carries a freshly generated Idempotency-Key
 * header. Each operation comes in two forms: a callback form that passes the decoded response or
 * null to onResult, and an Async form that returns a Result whose failures are ApiError values.
 * Both forms share the Ktor client seldaroClient and the endpoint lookup through SeldaroConfig.
 * The callback forms decode with the inherited decoder and a nullable serializer, while the Async
 * forms decode with the json field into non-null types. Every method rethrows coroutine
 * cancellation, so a cancelled caller stops instead of receiving a failure.
 */
package com.seldaro.commerce.feature.inventory.warehouseStock.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.inventory.warehouseStock.network.CreateWarehouseStockRequest
import com.seldaro.core.feature.inventory.warehouseStock.network.CreateWarehouseStockResponse
import com.seldaro.core.feature.inventory.warehouseStock.network.UpdateWarehouseStockRequest
import com.seldaro.core.feature.inventory.warehouseStock.network.UpdateWarehouseStockResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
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
import java.util.concurrent.CancellationException

import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

import org.koin.mp.KoinPlatform
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.inventory.warehouseStock.network.DeleteWarehouseStockRequest
import com.seldaro.core.feature.inventory.warehouseStock.network.DeleteWarehouseStockResponse
import com.seldaro.core.feature.inventory.warehouseStock.network.RetrieveWarehouseStockRequest
import com.seldaro.core.feature.inventory.warehouseStock.network.RetrieveWarehouseStockResponse
import com.seldaro.core.feature.inventory.warehouseStock.network.RetrieveWarehouseStocksByProductRequest
import com.seldaro.core.feature.inventory.warehouseStock.network.RetrieveWarehouseStocksByWarehouseRequest
import com.seldaro.core.feature.inventory.warehouseStock.network.RetrieveWarehouseStocksResponse
import com.seldaro.core.error.ApiError
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import java.io.IOException
import io.ktor.client.statement.HttpResponse
import kotlinx.serialization.decodeFromString

/**
 * Posts warehouse stock create and update requests and decodes their responses.
 */
class WarehouseStockNetwork : BaseNetwork(), IWarehouseStockNetwork {

    companion object {
        /**
         * Returns whatever instance Koin has registered for this class instead of constructing
         * one, so its lifetime and sharing follow that Koin definition. The lookup fails if Koin
         * has not been started.
         */
        fun shared(): WarehouseStockNetwork = KoinPlatform.getKoin().get<WarehouseStockNetwork>()







        /**
         * Only retrieveAsync uses this tag. The other methods write the same text as a literal or
         * a local value, so renaming this constant alone splits the log output.
         */
        private const val FEATURE_TAG = "WarehouseStockNetwork"


    }

    /**
     * Used only by the Async methods, which decode into non-null response types. The callback
     * methods decode through the inherited decoder, so the two forms can parse with different
     * settings.
     */
    private val json: Json = AppJson.json

    override suspend fun create(request: CreateWarehouseStockRequest?, onResult: (CreateWarehouseStockResponse?) -> Unit) {
        // The endpoint is resolved before the try, so an exception from this lookup reaches the
        // caller and onResult is not called. Every method passes the same base path and differs
        // only in the second argument.
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/stock/", "create")
        // Cancellation is rethrown so the calling coroutine still stops; every other failure,
        // including a decode error, is logged and reported to the callback as null. An exception
        // thrown by the callback while it handles a decoded result is rethrown to the caller.
        var delivered = false
        try {
            // A new key is made on every invocation, so calling create twice for the same stock
            // sends two different keys.
            val key = IdempotencyKey.fresh()
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            // The whole body is read as text before the status is examined.
            val text = response.bodyAsText()
            // A blank body yields null before the status is looked at. For example, a 204 with no
            // body and a 500 with no body both end here and are logged the same way.
            if (text.isBlank()) { SeldaroLogger.e("WarehouseStockNetwork", "create: null response or payload"); onResult(null); return }
            SeldaroLogger.d("WarehouseStockNetwork", "create: success")
            // Any non-2xx status with a non-blank body yields null, for example a 400 carrying an
            // error JSON. The error body is not decoded or passed on.
            if (!response.status.isSuccess()) { SeldaroLogger.e("WarehouseStockNetwork", "create: HTTP ${response.status.value}"); onResult(null); return }
            // Because the serializer is nullable, a body that is the literal JSON null decodes to
            // null instead of failing. A null result can therefore also mean the server answered
            // null. Malformed JSON throws and is handled by the catch below.
            val decoded = decoder.decodeFromString(CreateWarehouseStockResponse.serializer().nullable, text)
            // Set only after decoding succeeds and just before the callback, so the catch can tell
            // a failure inside onResult apart from a request or decode failure.
            delivered = true
            onResult(decoded)
        } catch (e: CancellationException) { throw e }
        catch (e: Throwable) { if (delivered) throw e; SeldaroLogger.e("WarehouseStockNetwork", "create failed: ${e.message}", e); onResult(null) }
    }

    /**
     * Follows the same flow as create against the update operation. A blank body, a non-2xx status
     * or any caught failure gives null, and a decoded body is passed on. An exception thrown by
     * onResult after decoding is rethrown.
     */
    override suspend fun update(request: UpdateWarehouseStockRequest?, onResult: (UpdateWarehouseStockResponse?) -> Unit) {
        // As in create, this lookup sits outside the try, so a failure here skips the callback.
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/stock/", "update")
        var delivered = false
        try {
            val key = IdempotencyKey.fresh()
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val text = response.bodyAsText()
            if (text.isBlank()) { SeldaroLogger.e("WarehouseStockNetwork", "update: null response or payload"); onResult(null); return }
            SeldaroLogger.d("WarehouseStockNetwork", "update: success")
            if (!response.status.isSuccess()) { SeldaroLogger.e("WarehouseStockNetwork", "update: HTTP ${response.status.value}"); onResult(null); return }
            // A JSON null body decodes to null here as well, and a malformed body goes to the
            // catch and yields null.
            val decoded = decoder.decodeFromString(UpdateWarehouseStockResponse.serializer().nullable, text)
            delivered = true
            onResult(decoded)
        } catch (e: CancellationException) { throw e }
        catch (e: Throwable) { if (delivered) throw e; SeldaroLogger.e("WarehouseStockNetwork", "update failed: ${e.message}", e); onResult(null) }
    }

    /**
     * Network calls for warehouse stock: builds each request, sends it, and passes
     * the decoded result, or null on any failure, to the caller's callback.
     */

    override suspend fun delete(
        request: DeleteWarehouseStockRequest?,
        onResult: (DeleteWarehouseStockResponse?) -> Unit
    ) {
        // Same base path with the delete operation. As in create, this lookup is outside the try.
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/stock/", "delete")
        var delivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()

            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            // Read in full before the status check, so the blank test below applies to error
            // statuses as well.
            val content = response.bodyAsText()
            if (content.isBlank()) {
                SeldaroLogger.e("WarehouseStockNetwork", "delete: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("WarehouseStockNetwork", "delete: success")
            // Reached only with a non-blank body, so an error status with an empty body was
            // already reported by the blank branch above.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("WarehouseStockNetwork", "delete: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The explicit nullable type argument matches the nullable serializer, so decoded is
            // null for a JSON null body.
            val decoded = decoder.decodeFromString<DeleteWarehouseStockResponse?>(
                DeleteWarehouseStockResponse.serializer().nullable, content
            )
            delivered = true
            onResult(decoded)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Failures before delivery are swallowed and reported as null. Once delivered is true,
            // the exception came from onResult and is rethrown, so a callback that threw on a
            // decoded result is not called again with null.
            if (delivered) throw e
            SeldaroLogger.e("WarehouseStockNetwork", "delete failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Retrieval is sent as a POST like the other operations, with the request in the body and an
     * Idempotency-Key attached. The endpoint operation is get, while the log messages say
     * retrieve.
     */
    override suspend fun retrieve(
        request: RetrieveWarehouseStockRequest?,
        onResult: (RetrieveWarehouseStockResponse?) -> Unit
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/stock/", "get")
        var delivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()

            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            // A blank body gives null whatever the status is, as in the other callback methods.
            val content = response.bodyAsText()
            if (content.isBlank()) {
                SeldaroLogger.e("WarehouseStockNetwork", "retrieve: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("WarehouseStockNetwork", "retrieve: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("WarehouseStockNetwork", "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable serializer means onResult may receive null for a successful call whose
            // body is JSON null.
            val decoded = decoder.decodeFromString<RetrieveWarehouseStockResponse?>(
                RetrieveWarehouseStockResponse.serializer().nullable, content
            )
            delivered = true
            onResult(decoded)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            if (delivered) throw e
            SeldaroLogger.e("WarehouseStockNetwork", "retrieve failed: ${e.message}", e)
            onResult(null)
        }
    }


    /**
     * Same outcome rules as create. This method uses the post overload that takes the URL, so the
     * request block only sets the content type, the key and the body.
     */
    override suspend fun listByWarehouse(
        request: RetrieveWarehouseStocksByWarehouseRequest?,
        onResult: (RetrieveWarehouseStocksResponse?) -> Unit,
    ) {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/stock/", "list-by-warehouse")
        var delivered = false
        try {
            val source = "WarehouseStockNetwork"
            val idempotencyKey = IdempotencyKey.fresh()
            // post(endpoint) sets both the URL and the POST method, so no method or url call is
            // needed inside the block.
            val httpResponse = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val payload = httpResponse.bodyAsText()
            // payload is a non-null String, so isNullOrBlank behaves exactly like isBlank here.
            if (payload.isNullOrBlank()) {
                SeldaroLogger.e(source, "listByWarehouse: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d(source, "listByWarehouse: success")
            // Logged with the numeric code, for example HTTP 404, and reported to the callback as
            // null without decoding the body.
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(source, "listByWarehouse: HTTP ${httpResponse.status.value}")
                onResult(null)
                return
            }
            // Decodes into the shared list response type, which listByProduct also uses. A JSON
            // null body gives null.
            val result = decoder.decodeFromString(
                RetrieveWarehouseStocksResponse.serializer().nullable,
                payload
            )
            delivered = true
            onResult(result)
        } catch (ex: Throwable) {
            // Coroutine cancellation must propagate to the caller.
            if (ex is CancellationException || delivered) throw ex
            // Reached only for failures before a decoded result was delivered. The tag is written
            // as a literal because source is declared inside the try and is not visible here.
            SeldaroLogger.e("WarehouseStockNetwork", "listByWarehouse failed: ${ex.message}", ex)
            onResult(null)
        }
    }

    /**
     * Mirrors listByWarehouse with the list-by-product operation and the by-product request type,
     * and decodes into the same RetrieveWarehouseStocksResponse.
     */
    override suspend fun listByProduct(
        request: RetrieveWarehouseStocksByProductRequest?,
        onResult: (RetrieveWarehouseStocksResponse?) -> Unit,
    ) {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/stock/", "list-by-product")
        var delivered = false
        try {
            val source = "WarehouseStockNetwork"
            val idempotencyKey = IdempotencyKey.fresh()
            val httpResponse = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val payload = httpResponse.bodyAsText()
            // As in listByWarehouse, the isNullOrBlank call on a non-null String is equivalent to
            // isBlank.
            if (payload.isNullOrBlank()) {
                SeldaroLogger.e(source, "listByProduct: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d(source, "listByProduct: success")
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(source, "listByProduct: HTTP ${httpResponse.status.value}")
                onResult(null)
                return
            }
            val result = decoder.decodeFromString(
                RetrieveWarehouseStocksResponse.serializer().nullable,
                payload
            )
            delivered = true
            onResult(result)
        } catch (ex: Throwable) {
            // Coroutine cancellation must propagate to the caller.
            if (ex is CancellationException || delivered) throw ex
            // Only failures before delivery reach this log. Cancellation and exceptions from
            // onResult were rethrown by the line above.
            SeldaroLogger.e("WarehouseStockNetwork", "listByProduct failed: ${ex.message}", ex)
            onResult(null)
        }
    }


    /**
     * Failures are returned rather than passed to a callback. The Result holds the decoded body
     * only for a 2xx with a non-blank, decodable body, and an ApiError in every other case. The
     * key is created before the try, so a key exists even when the request then fails.
     */
    override suspend fun createAsync(request: CreateWarehouseStockRequest): Result<CreateWarehouseStockResponse> {
        // One key per logical create, sent as the Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        val logTag = "WarehouseStockNetwork"
        val op = "create"
        // The value of this try expression, including the Result produced by the inner try, is
        // what the function returns. The explicit returns below leave the function directly.
        return try {
            val response = seldaroClient.post {
                this.method = HttpMethod.Post
                // Unlike the callback form, the endpoint lookup is inside the try, so an exception
                // from it becomes an ApiError.Network result instead of escaping.
                url(SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/stock/", "create"))
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Captured once so the error mappings below carry the numeric code. For example, an
            // empty or undecodable success body is reported with httpCode 200.
            val status = response.status.value
            // getOrElse is inline, so this return leaves createAsync itself with the read failure
            // unchanged. It skips the status checks and does not pass through the catch blocks.
            val body = readCappedResponseBody(response, logTag, op).getOrElse { return Result.failure(it) }
            // The status is checked before blankness. A 500 with an empty body therefore goes to
            // apiErrorForErrorBody(500, "") rather than to the empty_response error.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // Reached only for a 2xx. For example, a 204 with no body fails with ApiError.Server,
            // code empty_response and httpCode 204.
            if (body.isBlank()) {
                SeldaroLogger.e(logTag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                // Decodes to the non-null type. A body that is JSON null, which the callback form
                // turns into a null result, throws here and becomes a decode_error failure.
                val decoded = json.decodeFromString<CreateWarehouseStockResponse>(body)
                SeldaroLogger.d(logTag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                // CancellationException is itself an Exception, so it has to be rethrown ahead of
                // the Exception branch, which would otherwise turn it into a decode_error.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(logTag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // A Ktor ResponseException carries its own response. The shared helper turns it into
            // an ApiError, and it receives the tag and operation name.
            Result.failure(apiErrorForResponseException(e, logTag, op))
        } catch (e: HttpRequestTimeoutException) {
            // Ktor's HttpRequestTimeoutException is an IOException, so this branch must come
            // before the IOException branch for a timeout to become ApiError.Timeout.
            SeldaroLogger.e(logTag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(logTag, "$op I/O error: ${e.message}", e)
            // A null exception message is replaced with fixed text, so the ApiError always carries
            // a message.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // Any other throwable, Errors included, is also returned as ApiError.Network with the
            // code network_error.
            SeldaroLogger.e(logTag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Applies the same mapping as createAsync in a different order. The success branch checks for
     * a blank body and then decodes, and every non-2xx status goes to apiErrorForErrorBody with
     * the body that was read. Each status and body combination ends in the same Result as in
     * createAsync.
     */
    suspend fun updateAsync(request: UpdateWarehouseStockRequest): Result<UpdateWarehouseStockResponse> {
       
        // operation is both the endpoint operation name and the log and error label, so changing
        // it changes the URL that is called.
        val operation = "update"
        val tag = "WarehouseStockNetwork"
        // A fresh key per call lets the server detect retried duplicates
        val idempotencyKey = IdempotencyKey.fresh()
       
        return try {
            // post with the URL argument sets POST itself. The endpoint is resolved inside the
            // try, so a lookup failure becomes a Network error.
            val response: HttpResponse = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/stock/", operation)) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val statusCode = response.status.value

            // The same capped body read as in createAsync, called on the response. A failure is
            // returned unchanged on the next line through the inline getOrElse.
            val bodyResult = response.readCappedResponseBody(tag, operation)
            val bodyText = bodyResult.getOrElse { return Result.failure(it) }
            if (response.status.isSuccess()) {
                // Inside the success branch only. For example, a 200 with a whitespace-only body
                // fails with code empty_response and httpCode 200.
                if (bodyText.isBlank()) {
                    SeldaroLogger.e(tag, "$operation: blank response body")
                    return Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
                }
                try {
                    // Non-null decode, so a JSON null body ends in the decode_error branch below.
                    val parsed: UpdateWarehouseStockResponse = json.decodeFromString(bodyText)
                    SeldaroLogger.d(tag, "$operation: success")
                    return Result.success(parsed)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                    return Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode)
                    )
                }
            } else {
                SeldaroLogger.e(tag, "$operation: HTTP error ($statusCode)")
                // A non-2xx status always lands here, whether or not the body is blank. An empty
                // body is passed as is to the error-body mapping.
                return Result.failure(apiErrorForErrorBody(statusCode, bodyText))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // The extension-call form of the same ResponseException mapping used in createAsync.
            return Result.failure(e.apiErrorForResponseException(tag, operation))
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



    /**
     * Applies the same result mapping as createAsync for the delete operation, but returns
     * explicitly from every branch instead of returning the try expression.
     */
    override suspend fun deleteAsync(request: DeleteWarehouseStockRequest): Result<DeleteWarehouseStockResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "WarehouseStockNetwork"
        val operation = "delete"
        try {
            val client = seldaroClient
            // The lookup sits inside the try here, unlike in the callback delete.
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/stock/", "delete")
            val response = client.post {
                method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, operation)
            // Returns the read failure. After this line, getOrThrow cannot throw because the
            // Result is known to be a success.
            bodyResult.exceptionOrNull()?.let { return Result.failure(it) }
            val body = bodyResult.getOrThrow()
            // Status before blankness, as in createAsync, so a 404 with any body becomes
            // apiErrorForErrorBody(404, body).
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                // A JSON null or malformed body throws and is returned as decode_error with the
                // captured status.
                val decoded = json.decodeFromString<DeleteWarehouseStockResponse>(body)
                SeldaroLogger.d(tag, "$operation: success")
                return Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // The shared helper maps a ResponseException, using the tag and the delete label.
            return Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            // This branch precedes the IOException branch because Ktor's timeout exception is an
            // IOException.
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }


    /**
     * Retrieves warehouse stock.
     * POST /api/warehouse/stock/
     *
     * Returns a typed Result instead of throwing.
     *
     * The request is sent with an Idempotency-Key. Error status codes, blank or undecodable
     * bodies, response exceptions, timeouts, I/O errors and other failures are all mapped
     * to an ApiError failure.
     *
     * @param request The retrieval request.
     */
    override suspend fun retrieveAsync(request: RetrieveWarehouseStockRequest): Result<RetrieveWarehouseStockResponse> {
        // Created before the try, as in the other Async methods, so each call to retrieveAsync
        // gets its own key.
        val idempotencyKey = IdempotencyKey.fresh()
        try {
            // The endpoint operation is get, while the logs and the ResponseException mapping use
            // the label retrieve.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/stock/", "get")
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // FEATURE_TAG is the log tag here. A read failure is returned through the inline
            // getOrElse.
            val body = readCappedResponseBody(response, FEATURE_TAG, "retrieve")
                .getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(FEATURE_TAG, "retrieve: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // Reached only after a 2xx, so a 204 with an empty body becomes empty_response with
            // httpCode 204.
            if (body.isBlank()) {
                SeldaroLogger.e(FEATURE_TAG, "retrieve: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                // Non-null decode. A JSON null body fails with decode_error and the captured
                // status, for example httpCode 200.
                val decoded = json.decodeFromString<RetrieveWarehouseStockResponse>(body)
                SeldaroLogger.d(FEATURE_TAG, "retrieve: success")
                return Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(FEATURE_TAG, "retrieve: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Labelled retrieve, matching the log messages rather than the get endpoint segment.
            return Result.failure(apiErrorForResponseException(e, FEATURE_TAG, "retrieve"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(FEATURE_TAG, "retrieve timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(FEATURE_TAG, "retrieve I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(FEATURE_TAG, "retrieve failed: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }


    /**
     * Applies the same mapping as createAsync against list-by-warehouse, and returns the value of
     * the try expression.
     */
    override suspend fun listByWarehouseAsync(request: RetrieveWarehouseStocksByWarehouseRequest): Result<RetrieveWarehouseStocksResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "WarehouseStockNetwork"
        // This label differs from the endpoint segment list-by-warehouse. Only the label appears
        // in logs and in the ResponseException mapping.
        val operation = "listByWarehouse"
        return try {
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/stock/", "list-by-warehouse")
            // The URL overload of post sets the method, so the block only adds the content type,
            // the key and the body.
            val response = seldaroClient.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // A failure while reading the body is returned as is
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }

            // Status before blankness. A 500 with an empty body becomes apiErrorForErrorBody(500,
            // "").
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                // Decodes into the same list response type as listByProductAsync. A JSON null body
                // throws and becomes decode_error.
                val decoded = json.decodeFromString<RetrieveWarehouseStocksResponse>(body)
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
            // Maps a ResponseException with the listByWarehouse label.
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            // Kept ahead of the IOException branch because Ktor's timeout exception is an
            // IOException.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    // REST client for the warehouse stock endpoints.


    override suspend fun listByProductAsync(
        request: RetrieveWarehouseStocksByProductRequest,
    ): Result<RetrieveWarehouseStocksResponse> {
        // Same mapping as createAsync against list-by-product, with a key created before the try.
        val logTag = "WarehouseStockNetwork"
        val operation = "listByProduct"
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val client = seldaroClient
            val url = SeldaroConfig
                .shared()
                .getRestApiEndPointFor("/api/warehouse/stock/", "list-by-product")
            val response =
                client.post(url) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
            val status = response.status.value
            // The capped body read in its extension-call form. Its Result is checked explicitly
            // below.
            val bodyResult = response.readCappedResponseBody(logTag, operation)
            // exceptionOrNull is non-null whenever isFailure is true, so requireNotNull passes the
            // read error through unchanged.
            if (bodyResult.isFailure) {
                return Result.failure(requireNotNull(bodyResult.exceptionOrNull()))
            }
            // Cannot throw here, because the failure case returned above.
            val body = bodyResult.getOrThrow()
            // Status before blankness, as in the other Async methods.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(logTag, "$operation: blank response body")
                // The named arguments show the parameter order that the positional ApiError.Server
                // calls elsewhere rely on: code, message, then httpCode.
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message =
                            "Server returned empty response",
                        httpCode = status,
                    ),
                )
            }
            try {
                // Passing the serializer explicitly gives the same non-null decoding as the
                // reified calls in the other Async methods.
                val decoded = json.decodeFromString(
                    RetrieveWarehouseStocksResponse.serializer(),
                    body,
                )
                SeldaroLogger.d(logTag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (error: Exception) {
                SeldaroLogger.e(
                    logTag,
                    "$operation: 2xx body failed to decode: ${error.message}",
                    error,
                )
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message =
                            "Response could not be decoded: ${error.message}",
                        httpCode = status,
                    ),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Extension-call form of the ResponseException mapping, with the listByProduct label.
            Result.failure(
                e.apiErrorForResponseException(
                    logTag,
                    operation,
                ),
            )
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(logTag, "$operation timed out: ${e.message}", e)
            // Must come before the IOException branch, since Ktor's timeout exception is an
            // IOException.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(logTag, "$operation I/O error: ${e.message}", e)
            // The named arguments give ApiError.Network's parameter order, code, message and
            // cause, which the positional calls elsewhere follow.
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message =
                        e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(logTag, "$operation failed: ${e.message}", e)
            // Any other throwable becomes a Network failure. Only cancellation was rethrown above.
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message =
                        e.message ?: "Network request failed",
                    cause = e,
                ),
            )
        }
    }
}
