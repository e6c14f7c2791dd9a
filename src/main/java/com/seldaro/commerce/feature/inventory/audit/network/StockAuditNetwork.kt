/*
 * Sends stock audit create, update, delete and retrieve calls as JSON POST requests to the
 * inventory audit REST endpoints and turns the replies into StockAudit values. Each operation
 * comes in two forms. The callback form launches on the class's own coroutine scope and, unless
 * cancelled, hands the callback a value or null. The suspend form returns a Result whose failures
 * are ApiError values. Both forms build the endpoint through url(), encode the body with the
 * shared json instance and attach an Idempotency-Key header from IdempotencyKey.fresh(). No state
 * passes between calls beyond the scope, the client and the json instance.
 */
package com.seldaro.commerce.feature.inventory.audit.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.audit.model.StockAudit
import com.seldaro.core.feature.inventory.audit.network.CreateStockAuditRequest
import com.seldaro.core.feature.inventory.audit.network.RetrieveStockAuditRequest
import com.seldaro.core.feature.inventory.audit.network.UpdateStockAuditRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.seldaroClient
import com.seldaro.core.network.rest.readCappedResponseBody

import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlin.Result

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

import org.koin.mp.KoinPlatform

/**
 * Instances keep no per-request fields, so one instance can serve overlapping calls; each callback
 * call runs in its own coroutine on the scope below.
 */
class StockAuditNetwork : IStockAuditNetwork {

    private val TAG = "StockAuditNetwork"
    /**
     * Every encode and decode in this class goes through this shared configuration, so its
     * settings apply to all four endpoints alike.
     */
    val json: Json = AppJson.json

    companion object {
        /**
         * Looks the instance up in Koin's global container, so Koin must be started and
         * StockAuditNetwork registered before the first call; whether callers share one instance
         * depends on that registration.
         */
        fun shared(): StockAuditNetwork { return KoinPlatform.getKoin().get<StockAuditNetwork>() }
    }

    /**
     * Joins the configured REST base with the fixed audit path and an operation name such as
     * "RETRIEVE"; the exact URL shape is decided by SeldaroConfig.getRestApiEndPointFor.
     */
    internal fun url(apiName: String): String {
        return SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/audit/", apiName)
    }

    /**
     * SupervisorJob keeps one failed request coroutine from cancelling the others launched here.
     * Dispatchers.Default moves the work off the caller's thread, and the handler tagged with TAG
     * logs any exception that escapes a launched block.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG)
    )

    /**
     * Returns at once; onResult later runs on a Dispatchers.Default thread, not the caller's
     * thread. It receives the decoded StockAudit, or null for a blank body, a non-2xx status, a
     * JSON null body or any thrown error, and errors themselves are only logged.
     */
    override fun create(request: CreateStockAuditRequest, onResult: (StockAudit?)->Unit) {
        scope.launch {
            // Set just before the callback runs so that, if onResult itself throws, the catch
            // below logs the error but does not call onResult a second time.
            var delivered = false
            try {
                // Taken once per call and sent in the Idempotency-Key header; calling create again
                // asks IdempotencyKey.fresh() again rather than reusing this value.
                val idempotencyKey = IdempotencyKey.fresh()
                val getClient = seldaroClient
                val url = url("CREATE")
                val response: HttpResponse = getClient.prepareRequest {
                    method = HttpMethod.Post
                    url(url)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(CreateStockAuditRequest.serializer(), request))
                }.execute()
                // The whole body is read as text before the status is looked at, so the blank
                // check and the decode below work on the same string.
                val payloadString = response.bodyAsText()

                // Blank means empty or whitespace only; a 204 reply with no body lands here and
                // yields null even though its status is a success.
                val data = if (payloadString.isBlank()) {
                    val error: String = "null response or payload"
                    SeldaroLogger.e(TAG, "create: $error")
                    null
                } else {
                    SeldaroLogger.d(TAG, "create: success")
                    // isSuccess covers 200 through 299; for example a 404 with an error JSON body
                    // skips decoding and yields null.
                    if (response.status.isSuccess()) {
                        // The nullable serializer lets a literal JSON null body decode to null
                        // instead of throwing; a body that is not valid StockAudit JSON throws and
                        // ends in the Throwable catch.
                        json.decodeFromString(StockAudit.serializer().nullable, payloadString)
                    } else {
                        val error: String = "HTTP ${response.status.value}"
                        SeldaroLogger.e(TAG, "create: $error")
                        null
                    }
                }
                delivered = true
                // onResult returns Unit, which is non-null, so the run branch only executes when
                // data is null; either way the callback receives data unchanged.
                data?.let {
                    onResult(data)
                } ?: run {
                    onResult(null)
                }
            } catch (e: CancellationException) {
                // Rethrow CancellationException to preserve cooperative cancellation
                throw e
            } catch (e: Throwable) {
                SeldaroLogger.e(TAG, "create failed: ${e.message}", e)
                // URL building, encoding, the request itself, reading the body and decoding can
                // all fail here, and each reaches the callback as null.
                if (!delivered) onResult(null)
            }
        }
    }

    /**
     * Same flow as create, but it encodes an UpdateStockAuditRequest and builds its URL with
     * url("CREATE").
     */
    override fun update(request: UpdateStockAuditRequest, onResult: (StockAudit?)->Unit) {
        scope.launch {
            var delivered = false
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val getClient = seldaroClient
                val url = url("CREATE")
                val response: HttpResponse = getClient.prepareRequest {
                    method = HttpMethod.Post
                    url(url)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(UpdateStockAuditRequest.serializer(), request))
                }.execute()
                val payloadString = response.bodyAsText()

                val data = if (payloadString.isBlank()) {
                    val error: String = "null response or payload"
                    SeldaroLogger.e(TAG, "update: $error")
                    null
                } else {
                    SeldaroLogger.d(TAG, "update: success")
                    if (response.status.isSuccess()) {
                        json.decodeFromString(StockAudit.serializer().nullable, payloadString)
                    } else {
                        val error: String = "HTTP ${response.status.value}"
                        SeldaroLogger.e(TAG, "update: $error")
                        null
                    }
                }
                delivered = true
                data?.let {
                    onResult(data)
                } ?: run {
                    onResult(null)
                }
            } catch (e: CancellationException) {
                // Rethrow CancellationException to preserve cooperative cancellation
                throw e
            } catch (e: Throwable) {
                SeldaroLogger.e(TAG, "update failed: ${e.message}", e)
                if (!delivered) onResult(null)
            }
        }
    }

    /**
     * Same flow as create. The id and businessId are wrapped into a DeleteStockAuditRequest and
     * POSTed to the DELETE endpoint, and the reply is decoded as a single StockAudit.
     */
    override fun delete(id: String, businessId: String, onResult: (StockAudit?)->Unit) {
        scope.launch {
            var delivered = false
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val getClient = seldaroClient
                val url = url("DELETE")
                val response: HttpResponse = getClient.prepareRequest {
                    method = HttpMethod.Post
                    url(url)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(DeleteStockAuditRequest.serializer(), DeleteStockAuditRequest(id, businessId)))
                }.execute()
                val payloadString = response.bodyAsText()

                val data = if (payloadString.isBlank()) {
                    val error: String = "null response or payload"
                    SeldaroLogger.e(TAG, "delete: $error")
                    null
                } else {
                    SeldaroLogger.d(TAG, "delete: success")
                    if (response.status.isSuccess()) {
                        json.decodeFromString(StockAudit.serializer().nullable, payloadString)
                    } else {
                        val error: String = "HTTP ${response.status.value}"
                        SeldaroLogger.e(TAG, "delete: $error")
                        null
                    }
                }
                delivered = true
                data?.let {
                    onResult(data)
                } ?: run {
                    onResult(null)
                }
            } catch (e: CancellationException) {
                // Rethrow CancellationException to preserve cooperative cancellation
                throw e
            } catch (e: Throwable) {
                SeldaroLogger.e(TAG, "delete failed: ${e.message}", e)
                if (!delivered) onResult(null)
            }
        }
    }

    /**
     * Same flow as create, but the reply is a JSON array decoded into a list. An empty array [] is
     * not blank, so it arrives as an empty list, while blank, non-2xx or JSON null replies give
     * null.
     */
    override fun retrieve(request: RetrieveStockAuditRequest, onResult: (List<StockAudit>?)->Unit) {
        scope.launch {
            var delivered = false
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val getClient = seldaroClient
                val url = url("RETRIEVE")
                val response: HttpResponse = getClient.prepareRequest {
                    method = HttpMethod.Post
                    url(url)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(RetrieveStockAuditRequest.serializer(), request))
                }.execute()
                val payloadString = response.bodyAsText()

                val data = if (payloadString.isBlank()) {
                    val error: String = "null response or payload"
                    SeldaroLogger.e(TAG, "retrieve: $error")
                    null
                } else {
                    SeldaroLogger.d(TAG, "retrieve: success")
                    if (response.status.isSuccess()) {
                        json.decodeFromString(ListSerializer(StockAudit.serializer()).nullable, payloadString)
                    } else {
                        val error: String = "HTTP ${response.status.value}"
                        SeldaroLogger.e(TAG, "retrieve: $error")
                        null
                    }
                }
                delivered = true
                data?.let {
                    onResult(data)
                } ?: run {
                    onResult(null)
                }
            } catch (e: CancellationException) {
                // Rethrow CancellationException to preserve cooperative cancellation
                throw e
            } catch (e: Throwable) {
                SeldaroLogger.e(TAG, "retrieve failed: ${e.message}", e)
                if (!delivered) onResult(null)
            }
        }
    }


    // Failures are returned as ApiError results; cancellation is rethrown
    suspend fun createAsync(request: CreateStockAuditRequest): Result<StockAudit> {
        // The key is taken before the try, so it stays fixed for the whole call; this method sends
        // exactly one request and does not retry.
        val idempotencyKey = IdempotencyKey.fresh()
        val op = "create"
        return try {
            val targetUrl = url("CREATE")
            val response: HttpResponse = seldaroClient.prepareRequest {
                method = HttpMethod.Post
                url(targetUrl)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(CreateStockAuditRequest.serializer(), request))
            }.execute()
            val status = response.status.value
            // readCappedResponseBody returns a Result, and a failure from it leaves createAsync
            // unchanged through the non-local return in getOrElse, before the status is inspected.
            val payload = readCappedResponseBody(response, TAG, op).getOrElse { return Result.failure(it) }
            // Status is checked before blankness, so a 500 with an empty body becomes
            // apiErrorForErrorBody(500, "") rather than an empty_response error.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, payload))
            }
            // Only a 2xx reply reaches here. For example, a 204 with no body fails as
            // ApiError.Server with code empty_response and status 204, whereas the callback form
            // delivers null.
            if (payload.isBlank()) {
                SeldaroLogger.e(TAG, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            // This form uses the non-null serializer, so a JSON null body counts as a decode
            // failure rather than a success.
            try {
                val data = json.decodeFromString(StockAudit.serializer(), payload)
                SeldaroLogger.d(TAG, "$op: success")
                Result.success(data)
            } catch (e: CancellationException) {
                // CancellationException is an Exception, so it has to be caught and rethrown ahead
                // of the generic handler; otherwise a cancelled call would be reported as
                // decode_error.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Reached only if the client raises ResponseException for a status; mapping and
            // logging are left to apiErrorForResponseException.
            Result.failure(apiErrorForResponseException(e, TAG, op))
        } catch (e: HttpRequestTimeoutException) {
            // This catch sits ahead of the IOException catch, so timeouts are reported as
            // ApiError.Timeout rather than as a generic I/O failure.
            SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Connection and socket failures become ApiError.Network with code network_error; a
            // null exception message falls back to a fixed text.
            SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // Anything else, such as the request body failing to encode, is also reported as
            // network_error, with the real exception kept as the cause inside the ApiError.
            SeldaroLogger.e(TAG, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }


    // Failures are returned as ApiError results; cancellation is rethrown
    suspend fun updateAsync(request: UpdateStockAuditRequest): Result<StockAudit> {
        // Same flow and error mapping as createAsync for an UpdateStockAuditRequest, sent to the
        // endpoint built by url("CREATE").
        val idempotencyKey = IdempotencyKey.fresh()
        val op = "update"
        return try {
            val targetUrl = url("CREATE")
            val response: HttpResponse = seldaroClient.prepareRequest {
                method = HttpMethod.Post
                url(targetUrl)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(UpdateStockAuditRequest.serializer(), request))
            }.execute()
            val status = response.status.value
            val payload = readCappedResponseBody(response, TAG, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, payload))
            }
            if (payload.isBlank()) {
                SeldaroLogger.e(TAG, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val data = json.decodeFromString(StockAudit.serializer(), payload)
                SeldaroLogger.d(TAG, "$op: success")
                Result.success(data)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }


    // Failures are returned as ApiError results; cancellation is rethrown
    suspend fun deleteAsync(id: String, businessId: String): Result<StockAudit> {
        val idempotencyKey = IdempotencyKey.fresh()
        val op = "delete"
        return try {
            // Same flow as createAsync. The id and businessId become the request body here, and a
            // 2xx reply must decode to a single StockAudit.
            val deleteRequest = DeleteStockAuditRequest(id, businessId)
            val targetUrl = url("DELETE")
            val response: HttpResponse = seldaroClient.prepareRequest {
                method = HttpMethod.Post
                url(targetUrl)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(DeleteStockAuditRequest.serializer(), deleteRequest))
            }.execute()
            val status = response.status.value
            val payload = readCappedResponseBody(response, TAG, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, payload))
            }
            if (payload.isBlank()) {
                SeldaroLogger.e(TAG, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val data = json.decodeFromString(StockAudit.serializer(), payload)
                SeldaroLogger.d(TAG, "$op: success")
                Result.success(data)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }


    // Failures are returned as ApiError results; cancellation is rethrown
    suspend fun retrieveAsync(request: RetrieveStockAuditRequest): Result<List<StockAudit>> {
        // Same flow and error mapping as createAsync; on success the Result holds the decoded
        // list.
        val idempotencyKey = IdempotencyKey.fresh()
        val op = "retrieve"
        return try {
            val targetUrl = url("RETRIEVE")
            val response: HttpResponse = seldaroClient.prepareRequest {
                method = HttpMethod.Post
                url(targetUrl)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(RetrieveStockAuditRequest.serializer(), request))
            }.execute()
            val status = response.status.value
            val payload = readCappedResponseBody(response, TAG, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, payload))
            }
            if (payload.isBlank()) {
                SeldaroLogger.e(TAG, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                // A 2xx reply of [] decodes to an empty list and succeeds; a JSON null body fails
                // with decode_error because this list serializer is not nullable.
                val data = json.decodeFromString(ListSerializer(StockAudit.serializer()), payload)
                SeldaroLogger.d(TAG, "$op: success")
                Result.success(data)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }


}
