/*
 * Sends job create, update, retrieve and delete calls as JSON POST requests to the "/api/job/"
 * endpoints, using the client and decoder that BaseNetwork provides and a new Idempotency-Key
 * header on every request. The four callback methods follow one path: build the URL from
 * SeldaroConfig, post, read the whole body, check it, decode it, then hand the outcome to
 * onResult, with null standing for a blank body, a non-2xx status or a thrown error. The two Async
 * methods follow the same request path but return a Result whose failure is an ApiError saying
 * which stage failed. Every method rethrows coroutine cancellation rather than reporting it.
 */
package com.seldaro.communication.job.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.job.network.CreateJobRequest
import com.seldaro.core.feature.job.network.CreateJobResponse
import com.seldaro.core.feature.job.network.RetrieveJobRequest
import com.seldaro.core.feature.job.network.RetrieveJobResponse
import com.seldaro.core.feature.job.network.UpdateJobRequest
import com.seldaro.core.log.SeldaroLogger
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
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import kotlinx.serialization.decodeFromString
import org.koin.mp.KoinPlatform

/**
 * Obtained as a Koin singleton through shared(), so callers share one instance and the client it
 * inherits.
 */
class JobNetwork : BaseNetwork(), IJobNetwork {

    companion object {
        /** Returns the Koin-managed singleton. */
        fun shared(): JobNetwork = KoinPlatform.getKoin().get<JobNetwork>()
    }

    /**
     * Decodes the reply as a nullable CreateJobResponse, so a body of the JSON literal null
     * reaches onResult as null even with a 2xx status.
     */
    override suspend fun create(
        request: CreateJobRequest,
        onResult: (CreateJobResponse?) -> Unit
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/job/", "create")
        var parsed: CreateJobResponse? = null
        try {
            // The key is generated inside the method, so two calls to create send two different
            // keys.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The full body is read before the status is checked, and the blank check comes first,
            // so a blank non-2xx reply is logged as blank rather than as an HTTP error.
            val bodyText = response.bodyAsText()
            if (bodyText.isBlank()) {
                SeldaroLogger.w("JobNetwork", "create: blank response body")
                onResult(null); return
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("JobNetwork", "create: HTTP ${response.status.value}")
                onResult(null); return
            }
            // Only runs for 2xx responses with a non-blank body; a decode failure throws into the
            // Throwable catch below.
            parsed = decoder.decodeFromString<CreateJobResponse?>(bodyText)
        } catch (e: kotlinx.coroutines.CancellationException) {
            // CancellationException must be caught before Throwable, or the generic catch would
            // absorb cancellation and report it as a null result.
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e("JobNetwork", "create failed: ${e.message}", e)
            onResult(null)
            return
        }
        // Called outside the try block, so an exception thrown by onResult here reaches the caller
        // instead of being logged and turned into null.
        onResult(parsed)
    }

    /**
     * Follows the same steps as create, but posts an UpdateJobRequest to the "update" endpoint and
     * decodes the reply as a CreateJobResponse.
     */
    override suspend fun update(
        request: UpdateJobRequest,
        onResult: (CreateJobResponse?) -> Unit
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/job/", "update")
        var parsed: CreateJobResponse? = null
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val bodyText = response.bodyAsText()
            if (bodyText.isBlank()) {
                SeldaroLogger.w("JobNetwork", "update: blank response body")
                onResult(null); return
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("JobNetwork", "update: HTTP ${response.status.value}")
                onResult(null); return
            }
            // The nullable type parameter lets a JSON null body produce a null result without an
            // exception.
            parsed = decoder.decodeFromString<CreateJobResponse?>(bodyText)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e("JobNetwork", "update failed: ${e.message}", e)
            onResult(null)
            return
        }
        onResult(parsed)
    }

    /**
     * Follows the same steps as create for the "retrieve" endpoint and a RetrieveJobResponse,
     * including the new Idempotency-Key on each call.
     */
    override suspend fun retrieve(
        request: RetrieveJobRequest,
        onResult: (RetrieveJobResponse?) -> Unit
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/job/", "retrieve")
        var parsed: RetrieveJobResponse? = null
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val bodyText = response.bodyAsText()
            if (bodyText.isBlank()) {
                SeldaroLogger.w("JobNetwork", "retrieve: blank response body")
                onResult(null); return
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("JobNetwork", "retrieve: HTTP ${response.status.value}")
                onResult(null); return
            }
            // Only runs once the blank check and the status check have both passed.
            parsed = decoder.decodeFromString<RetrieveJobResponse?>(bodyText)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e("JobNetwork", "retrieve failed: ${e.message}", e)
            onResult(null)
            return
        }
        onResult(parsed)
    }

    /**
     * Differs from the other callback methods in one way: a 2xx reply whose body fails to decode
     * still yields a non-null result.
     */
    override suspend fun delete(
        request: DeleteJobRequest,
        onResult: (DeleteJobResponse?) -> Unit
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/job/", "delete")
        var parsed: DeleteJobResponse? = null
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val bodyText = response.bodyAsText()
            if (bodyText.isBlank()) {
                SeldaroLogger.w("JobNetwork", "delete: blank response body")
                onResult(null); return
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("JobNetwork", "delete: HTTP ${response.status.value}")
                onResult(null); return
            }
            // Fall back to a default response when the body cannot be decoded
            parsed = runCatching {
                // The non-null type means a JSON null body also fails here and ends in the default
                // response.
                decoder.decodeFromString<DeleteJobResponse>(bodyText)
            }.getOrNull()
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e("JobNetwork", "delete failed: ${e.message}", e)
            onResult(null)
            return
        }
        // For example, a 200 reply with the body ok fails to decode, so getOrNull gives null and
        // onResult gets DeleteJobResponse(). A blank body or a non-2xx status has already returned
        // null above.
        onResult(parsed ?: DeleteJobResponse())
    }

    /**
     * Returns Result instead of using a callback. The failure is ApiError.Server for a blank or
     * undecodable 2xx body, the value from apiErrorForErrorBody for a non-2xx status,
     * ApiError.Timeout for timeouts, and ApiError.Network for I/O and other errors.
     */
    suspend fun createAsync(request: CreateJobRequest): Result<CreateJobResponse> {
        val tag = "JobNetwork"
        val operation = "create"
        // Created before the try block, so the key exists before the URL lookup, which runs inside
        // the try.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder

        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/job/", "create")
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value
            // readCappedResponseBody returns a Result. Its failure is returned as it is through a
            // non-local return from the inline getOrElse, skipping every catch below.
            val bodyText = response.readCappedResponseBody(tag, operation)
                .getOrElse { return Result.failure(it) }

            // The status is checked before blankness, so an error reply is always mapped from its
            // status. For example, a 404 with an empty body goes to apiErrorForErrorBody(404, "").
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, bodyText))
            }
            // Only a 2xx reply gets here. A 204 with no content, for example, becomes a Server
            // error with code empty_response and httpCode 204.
            if (bodyText.isBlank()) {
                val err = ApiError.Server(
                    code = "empty_response",
                    message = "Server returned empty response",
                    httpCode = statusCode
                )
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(err)
            }
            // The inner try keeps decode failures labelled decode_error with the real status,
            // instead of letting them fall to the outer catches, which would label them
            // network_error.
            try {
                val parsed =
                    json.decodeFromString<CreateJobResponse>(bodyText)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(parsed)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                val err = ApiError.Server(
                    code = "decode_error",
                    message = "Response could not be decoded: ${e.message}",
                    httpCode = statusCode
                )
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(err)
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            val err = ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(err)
        } catch (e: IOException) {
            val err = ApiError.Network(
                code = "network_error",
                message = e.message ?: "Network I/O error",
                cause = e
            )
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(err)
        } catch (e: Throwable) {
            val err = ApiError.Network(
                code = "network_error",
                message = e.message ?: "Network request failed",
                cause = e
            )
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(err)
        }
    }

    /**
     * Mirrors createAsync step for step, but targets the "retrieve" endpoint and decodes a
     * RetrieveJobResponse.
     */
    suspend fun retrieveAsync(request: RetrieveJobRequest): Result<RetrieveJobResponse> {
        val tag = "JobNetwork"
        val operation = "retrieve"
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder

        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/job/", "retrieve")
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value
            val bodyText = response.readCappedResponseBody(tag, operation)
                .getOrElse { return Result.failure(it) }

            // As in createAsync, non-2xx status takes precedence over a blank body when choosing
            // the error.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, bodyText))
            }
            if (bodyText.isBlank()) {
                val err = ApiError.Server(
                    code = "empty_response",
                    message = "Server returned empty response",
                    httpCode = statusCode
                )
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(err)
            }
            // A decode failure here keeps the HTTP status in the decode_error ApiError.Server.
            try {
                val parsed =
                    json.decodeFromString<RetrieveJobResponse>(bodyText)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(parsed)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                val err = ApiError.Server(
                    code = "decode_error",
                    message = "Response could not be decoded: ${e.message}",
                    httpCode = statusCode
                )
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(err)
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            // The Timeout error keeps the original exception as its cause, and its message falls
            // back to a fixed text when the exception message is null.
            val err = ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(err)
        } catch (e: IOException) {
            val err = ApiError.Network(
                code = "network_error",
                message = e.message ?: "Network I/O error",
                cause = e
            )
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(err)
        } catch (e: Throwable) {
            // The last catch: any failure not matched above ends as ApiError.Network with the
            // exception attached as its cause.
            val err = ApiError.Network(
                code = "network_error",
                message = e.message ?: "Network request failed",
                cause = e
            )
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(err)
        }
    }

}
