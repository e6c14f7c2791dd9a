/*
 * Sends tag retrieve, create, update and delete calls to the inventory REST API through the shared
 * seldaroClient, each as a JSON POST to an endpoint that SeldaroConfig resolves from one base path
 * and a per-operation key. Each operation exists twice: a callback form from ITagNetwork that
 * reports every failure as a null result, and a Result-returning form that maps failures to
 * ApiError variants. Both forms send the request, read the body, check the status and decode with
 * the shared AppJson configuration. No state is kept between calls except the json instance, and
 * coroutine cancellation is rethrown rather than reported.
 */
package com.seldaro.commerce.feature.inventory.network.tag

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.network.DeleteTagRequest
import com.seldaro.core.feature.inventory.network.DeleteTagResponse
import com.seldaro.core.feature.inventory.tag.network.CreateTagRequest
import com.seldaro.core.feature.inventory.tag.network.CreateTagResponse
import com.seldaro.core.feature.inventory.tag.network.RetrieveTagRequest
import com.seldaro.core.feature.inventory.tag.network.RetrieveTagResponse
import com.seldaro.core.feature.inventory.tag.network.UpdateTagRequest
import com.seldaro.core.feature.inventory.tag.network.UpdateTagResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.serialization.json.Json

import org.koin.mp.KoinPlatform

/**
 * Holds no mutable fields; each call builds its own request and its own local flags.
 */
class TagNetwork : ITagNetwork {

    companion object {
        private const val TAG = "TagNetwork"

        /**
         * Looks the instance up in the global Koin container, so Koin must already be started with
         * a TagNetwork definition or the lookup throws. Whether callers share one instance depends
         * on how that definition is declared.
         */
        fun shared(): TagNetwork = KoinPlatform.getKoin().get<TagNetwork>()
    }

    /**
     * Every decode below uses this shared configuration, so the parsing rules come from AppJson
     * rather than from this class.
     */
    val json: Json = AppJson.json

    /**
     * Callback form: onResult receives the decoded response, or null for a blank body, a non-2xx
     * status, a decode failure or a transport error, so callers cannot tell these cases apart. The
     * endpoint lookup sits outside the try, so an exception from it propagates to the caller
     * instead of producing null.
     */
    override suspend fun retrieve(request: RetrieveTagRequest, onResult: (RetrieveTagResponse?) -> Unit) {
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/tag/", "RETRIEVE_PRODUCT_TAG")
        // Set just before the callback runs, so an exception thrown inside onResult is rethrown
        // rather than triggering a second onResult(null) from the catch block.
        var delivered = false
        try {
            val response = seldaroClient.request {
                method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val content = response.bodyAsText()
            // isBlank also treats a whitespace-only body as missing. Because this check runs
            // before the status check, a 500 with an empty body ends here, while a 404 with a JSON
            // error body ends in the status branch below; both give onResult(null).
            if (content.isBlank()) {
                SeldaroLogger.e(TAG, "retrieve: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d(TAG, "retrieve: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // Decodes to a nullable type, so a body that is the JSON literal null reaches onResult
            // as null without an exception. Malformed JSON throws and is handled by the catch
            // below.
            val decoded = json.decodeFromString<RetrieveTagResponse?>(content)
            delivered = true
            onResult(decoded)
        } catch (t: Throwable) {
            // Order matters: a failure from the caller's own callback propagates unchanged, and
            // cancellation is rethrown so the coroutine stops instead of receiving a null result.
            if (delivered) throw t
            if (t is CancellationException) throw t
            SeldaroLogger.e(TAG, "retrieve failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Same flow as retrieve, differing only in the endpoint key, the log prefix and the response
     * type. A change to one of the four callback methods usually needs the same change in the
     * others.
     */
    override suspend fun create(request: CreateTagRequest, onResult: (CreateTagResponse?) -> Unit) {
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/tag/", "CREATE_PRODUCT_TAG")
        var delivered = false
        try {
            val response = seldaroClient.request {
                method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val content = response.bodyAsText()
            if (content.isBlank()) {
                SeldaroLogger.e(TAG, "create: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d(TAG, "create: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "create: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val decoded = json.decodeFromString<CreateTagResponse?>(content)
            delivered = true
            onResult(decoded)
        } catch (t: Throwable) {
            // Same rethrow rules as retrieve: callback failures and cancellation escape, and
            // everything else becomes onResult(null).
            if (delivered) throw t
            if (t is CancellationException) throw t
            SeldaroLogger.e(TAG, "create failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Same flow as retrieve, using the UPDATE_PRODUCT_TAG key and UpdateTagResponse.
     */
    override suspend fun update(request: UpdateTagRequest, onResult: (UpdateTagResponse?) -> Unit) {
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/tag/", "UPDATE_PRODUCT_TAG")
        var delivered = false
        try {
            val response = seldaroClient.request {
                method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val content = response.bodyAsText()
            if (content.isBlank()) {
                SeldaroLogger.e(TAG, "update: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d(TAG, "update: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "update: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val decoded = json.decodeFromString<UpdateTagResponse?>(content)
            delivered = true
            onResult(decoded)
        } catch (t: Throwable) {
            if (delivered) throw t
            if (t is CancellationException) throw t
            SeldaroLogger.e(TAG, "update failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Same flow as retrieve, using the DELETE_PRODUCT_TAG key and DeleteTagResponse.
     */
    override suspend fun delete(request: DeleteTagRequest, onResult: (DeleteTagResponse?) -> Unit) {
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/tag/", "DELETE_PRODUCT_TAG")
        var delivered = false
        try {
            val response = seldaroClient.request {
                method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val content = response.bodyAsText()
            if (content.isBlank()) {
                SeldaroLogger.e(TAG, "delete: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d(TAG, "delete: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "delete: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val decoded = json.decodeFromString<DeleteTagResponse?>(content)
            delivered = true
            onResult(decoded)
        } catch (t: Throwable) {
            if (delivered) throw t
            if (t is CancellationException) throw t
            SeldaroLogger.e(TAG, "delete failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Result form: success carries the decoded response, and failure carries an ApiError, or
     * whatever readCappedResponseBody reports, that shows which stage failed.
     */
    suspend fun retrieveAsync(request: RetrieveTagRequest): Result<RetrieveTagResponse> {
        val action = "retrieve"
        return try {
            // The endpoint lookup is inside the try here, so a configuration failure becomes an
            // ApiError.Network failure through the catch-all rather than escaping as in the
            // callback form.
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/tag/", "RETRIEVE_PRODUCT_TAG")
            val response = seldaroClient.request {
                method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            // Captured before the body is read, so each error built below can carry the HTTP
            // status code.
            val status = response.status.value
            // getOrElse is inline, so this return exits retrieveAsync itself with the read failure
            // and skips the status and decode checks.
            val source = readCappedResponseBody(response, TAG, action).getOrElse { return Result.failure(it) }
            // The status is checked before blankness: a 503 with an empty body yields
            // apiErrorForErrorBody(503, ""), not the empty_response error. Only a 2xx with a blank
            // body reaches the empty_response branch.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$action: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, source))
            }
            if (source.isBlank()) {
                SeldaroLogger.e(TAG, "$action: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            // The inner try keeps decode failures apart from transport failures: a malformed 2xx
            // body becomes ApiError.Server with code decode_error and the real status, instead of
            // falling through to the generic network branch.
            try {
                val decoded = json.decodeFromString<RetrieveTagResponse>(source)
                SeldaroLogger.d(TAG, "$action: success")
                Result.success(decoded)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$action: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, action))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$action timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$action I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$action failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Mirrors retrieveAsync with the CREATE_PRODUCT_TAG key and CreateTagResponse. Keep the check
     * order and the catch order the same as there, since callers receive the same error codes from
     * all four.
     */
    suspend fun createAsync(request: CreateTagRequest): Result<CreateTagResponse> {
        val action = "create"
        return try {
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/tag/", "CREATE_PRODUCT_TAG")
            val response = seldaroClient.request {
                method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val status = response.status.value
            // As in retrieveAsync, a failed body read returns straight from createAsync, before
            // any status check.
            val source = readCappedResponseBody(response, TAG, action).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$action: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, source))
            }
            if (source.isBlank()) {
                SeldaroLogger.e(TAG, "$action: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val decoded = json.decodeFromString<CreateTagResponse>(source)
                SeldaroLogger.d(TAG, "$action: success")
                Result.success(decoded)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$action: 2xx body failed to decode: ${e.message}", e)
                // The exception message is embedded in the ApiError text, so it reaches any caller
                // that displays that text.
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, action))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$action timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$action I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$action failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Mirrors retrieveAsync with the UPDATE_PRODUCT_TAG key and UpdateTagResponse.
     */
    suspend fun updateAsync(request: UpdateTagRequest): Result<UpdateTagResponse> {
        val action = "update"
        return try {
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/tag/", "UPDATE_PRODUCT_TAG")
            val response = seldaroClient.request {
                method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val status = response.status.value
            val source = readCappedResponseBody(response, TAG, action).getOrElse { return Result.failure(it) }
            // A non-2xx status is turned into an error from the body even when the body is blank,
            // as in the other Async methods.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$action: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, source))
            }
            if (source.isBlank()) {
                SeldaroLogger.e(TAG, "$action: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val decoded = json.decodeFromString<UpdateTagResponse>(source)
                SeldaroLogger.d(TAG, "$action: success")
                Result.success(decoded)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$action: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, action))
        } catch (e: HttpRequestTimeoutException) {
            // The timeout keeps the original exception as its cause, so the ApiError still carries
            // the Ktor detail.
            SeldaroLogger.e(TAG, "$action timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$action I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$action failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Mirrors retrieveAsync with the DELETE_PRODUCT_TAG key and DeleteTagResponse.
     */
    suspend fun deleteAsync(request: DeleteTagRequest): Result<DeleteTagResponse> {
        val action = "delete"
        return try {
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/tag/", "DELETE_PRODUCT_TAG")
            val response = seldaroClient.request {
                method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val status = response.status.value
            val source = readCappedResponseBody(response, TAG, action).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$action: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, source))
            }
            // Reached only for a 2xx status, so a blank success body is reported as a server fault
            // that carries that status.
            if (source.isBlank()) {
                SeldaroLogger.e(TAG, "$action: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val decoded = json.decodeFromString<DeleteTagResponse>(source)
                SeldaroLogger.d(TAG, "$action: success")
                Result.success(decoded)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$action: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (ce: CancellationException) {
            // Rethrown ahead of the typed branches so that the Throwable catch-all below never
            // turns cancellation into a network_error result.
            throw ce
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, action))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$action timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$action I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$action failed: ${t.message}", t)
            // The null-message fallback means the ApiError is always given non-null text, even for
            // throwables created without a message.
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

}
