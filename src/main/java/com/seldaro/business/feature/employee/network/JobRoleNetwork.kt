/*
 * Sends POST requests for two job role operations, "retrieve" and "setup", under the
 * "/api/workforce/job_role/" endpoint, and turns each JSON reply into a FetchJobRoleResponse. Each
 * operation comes in two forms. The callback form reports every failure as null. The Async form
 * returns a Result whose failure carries an ApiError naming the kind of failure. Every method
 * builds its URL through SeldaroConfig, attaches a fresh Idempotency-Key header, reads the body as
 * text, checks for a blank body and a non-2xx status, then decodes with the inherited decoder;
 * shared() returns the instance registered in SeldaroKoin.
 */
package com.seldaro.business.feature.employee.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.employee.network.FetchJobRoleRequest
import com.seldaro.core.feature.employee.network.FetchJobRoleResponse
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
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException

class JobRoleNetwork : BaseNetwork(), IJobRoleNetwork {

    /**
     * The outcome is delivered only through onResult. Null stands for a blank body, a non-2xx
     * status, a decode failure or any thrown error, so a caller cannot tell these cases apart.
     */
    override suspend fun retrieveJobRole(
        request: FetchJobRoleRequest?,
        onResult: (FetchJobRoleResponse?) -> Unit,
    ) {
        // The URL is resolved outside the try, so an exception from SeldaroConfig goes to the
        // caller instead of reaching onResult.
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/workforce/job_role/", "retrieve")
        try {
            // A new key is generated on each call, so two calls to retrieveJobRole never send the
            // same key.
            val idempotencyKey = IdempotencyKey.fresh()
            val client = seldaroClient
            val statement = client.preparePost {
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                if (request == null) {
                    // A null request is sent as an empty body.
                    setBody<FetchJobRoleRequest?>(null)
                } else {
                    setBody(request)
                }
            }

            val httpResponse = statement.execute()

            val rawBody = httpResponse.bodyAsText()

            // The blank check runs before the status check. A 500 with an empty body therefore
            // ends here with null and no error log; only non-blank error bodies reach the HTTP log
            // below.
            if (rawBody.isBlank()) {
                onResult(null)
                return
            }

            SeldaroLogger.d("JobRoleNetwork", "retrieveJobRole: response received, ${rawBody.length} bytes")

            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e("JobRoleNetwork", "retrieveJobRole: HTTP ${httpResponse.status.value}")
                onResult(null)
                return
            }

            decoder.serializersModule
            // Decoding into the nullable type means a 2xx body holding the JSON literal null
            // reaches onResult as null rather than throwing.
            val response =
                decoder.decodeFromString<FetchJobRoleResponse?>(rawBody)
            onResult(response)
        } catch (e: CancellationException) {
            // Rethrowing keeps coroutine cancellation working. Without it, the Throwable catch
            // below would swallow the cancellation and call onResult(null) from a cancelled
            // coroutine.
            throw e
        } catch (e: Throwable) {
            // Any other failure is logged with its stack trace and reported as null. This covers
            // client exceptions, timeouts and a body that does not match FetchJobRoleResponse.
            SeldaroLogger.e("JobRoleNetwork", "retrieveJobRole failed: ${e.message}", e)
            onResult(null)
        }
    }
    /**
     * Follows the same flow as retrieveJobRole but sends no request body; only the "setup" path
     * segment and the log labels differ.
     */
    override suspend fun setup(onResult: (FetchJobRoleResponse?) -> Unit) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/workforce/job_role/", "setup")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val client = seldaroClient
            val statement = client.preparePost {
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
            }

            val httpResponse = statement.execute()

            val rawBody = httpResponse.bodyAsText()

            // As in retrieveJobRole, a blank body returns null before the status is looked at,
            // whatever the status code.
            if (rawBody.isBlank()) {
                onResult(null)
                return
            }

            SeldaroLogger.d("JobRoleNetwork", "setup: response received, ${rawBody.length} bytes")

            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e("JobRoleNetwork", "setup: HTTP ${httpResponse.status.value}")
                onResult(null)
                return
            }

            decoder.serializersModule
            // Decodes into the nullable type, so a literal JSON null body yields onResult(null).
            val response =
                decoder.decodeFromString<FetchJobRoleResponse?>(rawBody)
            onResult(response)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e("JobRoleNetwork", "setup failed: ${e.message}", e)
            onResult(null)
        }
    }

    companion object {
        /**
         * Resolves the instance from SeldaroKoin on every call and keeps no reference here.
         */
        fun shared(): JobRoleNetwork = SeldaroKoin.get()
    }

    // region async variants (emit typed ApiError on failure)

    /**
     * Typed-result variant of [retrieveJobRole]. Emits an [ApiError] via [Result.failure]
     * on transport / status / parse failures instead of collapsing to `null`.
     */
    suspend fun retrieveJobRoleAsync(
        request: FetchJobRoleRequest?,
    ): Result<FetchJobRoleResponse> {
        val tag = "JobRoleNetwork"
        val operation = "retrieveJobRole"
        // The key is generated before the try, so an exception from IdempotencyKey.fresh()
        // propagates to the caller instead of being wrapped in a Result.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val client = seldaroClient
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/workforce/job_role/", "retrieve")
            val response = client.preparePost {
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                if (request == null) {
                    // A null request is sent as an empty body.
                    setBody<FetchJobRoleRequest?>(null)
                } else {
                    setBody(request)
                }
            }.execute()
            val status = response.status.value
            // readCappedResponseBody returns a Result. On failure, the non-local return inside
            // getOrElse leaves retrieveJobRoleAsync at once with that failure and skips the status
            // and blank checks.
            val rawBody = readCappedResponseBody(response, tag, operation)
                .getOrElse { return Result.failure(it) }
            when {
                // Here the status is checked before blankness, the reverse of the callback form. A
                // 500 with an empty body becomes apiErrorForErrorBody(500, ""), while a 204 with
                // an empty body falls through to the empty_response failure.
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, rawBody))
                }
                rawBody.isBlank() -> {
                    SeldaroLogger.e(tag, "$operation: blank response body")
                    Result.failure(com.seldaro.core.error.ApiError.Server("empty_response", "Server returned empty response", status))
                }
                else -> try {
                    decoder.serializersModule
                    // Decodes into the non-null type, so a 2xx body of literal JSON null fails
                    // here and becomes a decode_error; retrieveJobRole would pass null instead.
                    val decoded = decoder.decodeFromString<FetchJobRoleResponse>(rawBody)
                    SeldaroLogger.d(tag, "$operation: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Body was 2xx but didn't match the DTO — surfaced typed rather
                    // than reported as null.
                    com.seldaro.core.log.SeldaroLogger.e(
                        tag,
                        "$operation: 2xx body failed to decode: ${e.message}",
                        e,
                    )
                    // The decode failure keeps the HTTP status, so a 200 with a malformed body is
                    // reported as Server("decode_error", ..., 200).
                    Result.failure(
                        com.seldaro.core.error.ApiError.Server(
                            "decode_error",
                            "Response could not be decoded: ${e.message}",
                            status,
                        ),
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Reached only if the client throws ResponseException for a status;
            // apiErrorForResponseException turns it into the ApiError, using tag and operation.
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            // This catch must stay ahead of the IOException one. Ktor's
            // HttpRequestTimeoutException is an IOException, so swapping the order would report
            // timeouts as network_error instead of Timeout.
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            // Any remaining Throwable, including Errors that are not Exceptions, is reported as
            // network_error with its cause attached.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Typed-result variant of [setup]. See [retrieveJobRoleAsync].
     */
    suspend fun setupAsync(): Result<FetchJobRoleResponse> {
        // operation labels the log lines and is passed to readCappedResponseBody and
        // apiErrorForResponseException, so errors from this method name "setup".
        val operation = "setup"
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "JobRoleNetwork"
        return try {
            val client = seldaroClient
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/workforce/job_role/", "setup")
            val response = client.preparePost {
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
            }.execute()
            val status = response.status.value
            // On a failed body read, the non-local return leaves setupAsync with that failure
            // before any status handling.
            val rawBody = readCappedResponseBody(response, tag, operation)
                .getOrElse { return Result.failure(it) }
            when {
                // A non-2xx status wins over a blank body, so an empty 503 is handed to
                // apiErrorForErrorBody rather than reported as empty_response.
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, rawBody))
                }
                rawBody.isBlank() -> {
                    SeldaroLogger.e(tag, "$operation: blank response body")
                    Result.failure(com.seldaro.core.error.ApiError.Server("empty_response", "Server returned empty response", status))
                }
                else -> try {
                    decoder.serializersModule
                    // Non-null decoding makes a literal JSON null body a decode_error, unlike
                    // setup, which passes null.
                    val decoded = decoder.decodeFromString<FetchJobRoleResponse>(rawBody)
                    SeldaroLogger.d(tag, "$operation: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Body was 2xx but didn't match the DTO — surfaced typed rather
                    // than reported as null.
                    com.seldaro.core.log.SeldaroLogger.e(
                        tag,
                        "$operation: 2xx body failed to decode: ${e.message}",
                        e,
                    )
                    Result.failure(
                        com.seldaro.core.error.ApiError.Server(
                            "decode_error",
                            "Response could not be decoded: ${e.message}",
                            status,
                        ),
                    )
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the catches below never wrap it in a Result.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            // Kept ahead of the IOException catch for the same reason as in retrieveJobRoleAsync:
            // the timeout type is itself an IOException.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            // The fallback covers anything not matched above and reports it as network_error with
            // its cause.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    // endregion
}
