package com.seldaro.core.network.rest

import com.seldaro.core.network.AppJson
import kotlinx.serialization.json.Json
import com.seldaro.core.error.ApiError
import com.seldaro.core.error.ErrorResponse
import com.seldaro.core.error.decodeErrorEnvelope
import com.seldaro.core.error.errorCodeFromStatus
import com.seldaro.core.log.SeldaroLogger
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import io.ktor.utils.io.readAvailable
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.io.Buffer
import kotlinx.io.readString

/**
 * Shared base for network classes. Holds the one [Json] decoder reused by
 * every subclass.
 */
open class BaseNetwork {

    /** The single decoder reused by every subclass. */
    val decoder: Json = AppJson.json

    /**
     * 10 * 1024 is evaluated as Int, then multiplying by 1024L yields a Long: 10,485,760 bytes.
     */
    public companion object {
        /** Largest response body, in bytes. */
        public const val MAX_RESPONSE_BYTES: Long = 10 * 1024 * 1024L // 10 MiB
    }
}

/** Maps an HTTP status code (with no usable envelope) to the canonical [ApiError]. */
internal fun apiErrorForStatus(httpCode: Int, detail: String? = null): ApiError =
    typedApiError(httpCode, defaultErrorCode(httpCode), detail, emptyMap())

/**
 * Maps an HTTP status code to a typed [ApiError], preferring a decoded standard [envelope]'s
 * `code`/`message`/`details`, falling back to a platform status default when absent.
 */
internal fun apiErrorForStatus(httpCode: Int, envelope: ErrorResponse?): ApiError {
    // A blank envelope code counts as absent. For example, a 404 with code "" gets the status
    // default code.
    val code = envelope?.code?.takeIf { it.isNotBlank() } ?: defaultErrorCode(httpCode)
    // A blank message is treated as missing, so the typed default message is used.
    val message = envelope?.message?.takeIf { it.isNotBlank() }
    val details = envelope?.details ?: emptyMap()
    return typedApiError(httpCode, code, message, details)
}

/** Canonical fallback `code` when the server body carries no code to honor. */
private fun defaultErrorCode(httpCode: Int): String =
    errorCodeFromStatus(HttpStatusCode.fromValue(httpCode))

private fun typedApiError(
    httpCode: Int,
    code: String,
    message: String?,
    details: Map<String, String>,
): ApiError {
    // "param" takes precedence over "field" when both are present.
    val param = details["param"] ?: details["field"]
    return when (httpCode) {
        // For validation errors, the entire details map is passed on as fields.
        400, 422 -> ApiError.Validation(
            code = code,
            message = message ?: "Bad request ($httpCode)",
            fields = details,
            param = param,
        )
        401, 403 -> ApiError.Auth(
            code = code,
            message = message ?: "Authentication failed ($httpCode)",
            param = param,
        )
        404 -> ApiError.NotFound(
            code = code,
            message = message ?: "Resource not found",
            param = param,
        )
        else -> ApiError.Server(
            code = code,
            message = message ?: serverFallbackMessage(httpCode),
            httpCode = httpCode,
            param = param,
        )
    }
}

/** Fallback message for non-validation, non-auth, non-404 statuses. */
private fun serverFallbackMessage(httpCode: Int): String = when (httpCode) {
    409 -> "Conflict"
    410 -> "Resource no longer available" // 410 Gone
    413 -> "Payload too large"
    426 -> "App update required" // 426 Upgrade Required
    429 -> "Too many requests" // 429 Too Many Requests
    in 500..599 -> "Server error ($httpCode)"
    else -> "Unexpected HTTP status $httpCode"
}

/**
 * Suspends until [block]'s callback is invoked with a non-null value, returning that value.
 */
internal suspend inline fun <T : Any> awaitNetwork(crossinline block: ((T) -> Unit) -> Unit): T =
    suspendCancellableCoroutine { continuation ->
        block { value ->
            if (continuation.isActive) {
                // After cancellation, or on a second callback, the continuation is no longer
                // active. The value is dropped so the continuation is never resumed twice.
                continuation.resume(value)
            }
        }
    }

/**
 * Hard cap on a response body, in bytes — 10 MiB.
 */
internal const val MAX_RESPONSE_BYTES: Long = 10L * 1024 * 1024

/**
 * Reads the response body up to [MAX_RESPONSE_BYTES], returning `Result.failure(ApiError.Server)`
 * tagged `"response_too_large"` when the declared `Content-Length` or the streamed body exceeds it.
 */
internal suspend fun readCappedResponseBody(
    response: HttpResponse,
    tag: String,
    method: String,
): Result<String> {
    val status = response.status.value
    // A missing or non-numeric Content-Length counts as 0. Such bodies, like chunked ones, are
    // limited only by the streamed check below.
    val contentLength = response.headers["Content-Length"]?.toLongOrNull() ?: 0L
    if (contentLength > MAX_RESPONSE_BYTES) {
        SeldaroLogger.e(
            tag,
            "$method: response too large ($contentLength bytes, max $MAX_RESPONSE_BYTES)",
        )
        return Result.failure(
            ApiError.Server(
                code = "response_too_large",
                message = "Response size $contentLength exceeds maximum $MAX_RESPONSE_BYTES bytes",
                httpCode = status,
            ),
        )
    }

    val channel = response.bodyAsChannel()
    val buffer = Buffer()
    // Each read fills a 16 KiB chunk at most.
    val chunk = ByteArray(16 * 1024)
    var total = 0L
    while (true) {
        val read = channel.readAvailable(chunk, 0, chunk.size)
        // The cap is checked only after the next read, so up to one extra 16 KiB chunk may be read
        // but never buffered. A body of exactly MAX_RESPONSE_BYTES passes because the test is
        // strict, and a body that ends just past the cap still fails even when the read returns
        // -1.
        if (read == -1 || total > MAX_RESPONSE_BYTES) {
            if (total > MAX_RESPONSE_BYTES) {
                SeldaroLogger.e(tag, "$method: response exceeded $MAX_RESPONSE_BYTES bytes (streamed)")
                return Result.failure(
                    ApiError.Server(
                        code = "response_too_large",
                        message = "Response exceeds maximum $MAX_RESPONSE_BYTES bytes",
                        httpCode = status,
                    ),
                )
            }
            break
        }
        // readAvailable can return 0 without the stream having ended, so only a positive count is
        // added to the total and buffer.
        if (read > 0) {
            total += read
            buffer.write(chunk, 0, read)
        }
    }
    // The whole buffer is decoded as UTF-8 text. Non-text bodies may not survive this round trip.
    return Result.success(buffer.readString())
}

/** Receiver form of [readCappedResponseBody] for call sites that read `response.readCappedResponseBody(tag, method)`. */
@JvmName("readCappedResponseBodyOf")
internal suspend fun HttpResponse.readCappedResponseBody(tag: String, method: String): Result<String> =
    readCappedResponseBody(this, tag, method)

internal fun apiErrorForErrorBody(httpCode: Int, body: String?): ApiError =
    apiErrorForStatus(httpCode, decodeErrorEnvelope(body))

/**
 * Builds the [ApiError] for a 4xx/5xx [ResponseException], reading its error body when possible
 * and falling back to status-only mapping when the body is unreadable or over the cap.
 */
internal suspend fun apiErrorForResponseException(
    exception: ResponseException,
    tag: String,
    method: String,
): ApiError {
    val status = exception.response.status.value
    SeldaroLogger.e(tag, "$method: HTTP error ($status): ${exception.message}")
    val body = try {
        // An oversized or unreadable error body becomes null here, so the result falls back to
        // status-only mapping and is never response_too_large.
        readCappedResponseBody(exception.response, tag, method).getOrNull()
    } catch (e: CancellationException) {
        throw e
    } catch (ignored: Exception) {
        // Body may be empty/non-text on a failed call — fall back to status-only mapping.
        null
    }
    return apiErrorForErrorBody(status, body)
}

/** Receiver form of [apiErrorForResponseException] for call sites that read `e.apiErrorForResponseException(tag, method)`. */
@JvmName("apiErrorForResponseExceptionOf")
internal suspend fun ResponseException.apiErrorForResponseException(tag: String, method: String): ApiError =
    apiErrorForResponseException(this, tag, method)

/**
 * Executes an HTTP call and maps the outcome to a Result.
 * Every error surfaces to the caller (and is logged via [SeldaroLogger]) — nothing fails silently.
 *
 * A 2xx response still decodes its body to [T]; a 2xx with a blank body is reported as a server
 * "empty_response" failure.
 */
internal suspend inline fun <reified T> safeApiCall(
    tag: String,
    method: String,
    json: Json = AppJson.json,
    call: () -> HttpResponse,
): Result<T> = try {
    val response = call()
    val status = response.status.value
    // This is a non-local return, allowed because safeApiCall is inline. An oversized error
    // response therefore yields response_too_large and not the status-based error.
    val body = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }
    if (!response.status.isSuccess()) {
        SeldaroLogger.e(tag, "$method: HTTP error ($status)")
        Result.failure(apiErrorForErrorBody(status, body))
    } else if (body.isBlank()) {
        SeldaroLogger.e(tag, "$method: blank response body")
        Result.failure(
            ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = status),
        )
    } else {
        @Suppress("TooGenericExceptionCaught")
        val decoded = try {
            json.decodeFromString<T>(body)
        } catch (e: CancellationException) {
            // Always re-throw cancellation, never wrap it as a server error.
            throw e
        } catch (e: Exception) {
            // A 2xx with a malformed body is a server contract failure, not a network issue.
            SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
            // This returns from safeApiCall itself, so the success log below runs only when
            // decoding succeeded.
            return Result.failure(
                ApiError.Server(
                    code = "decode_error",
                    message = "Response could not be decoded: ${e.message}",
                    httpCode = status,
                ),
            )
        }
        SeldaroLogger.d(tag, "$method: success")
        Result.success(decoded)
    }
} catch (e: CancellationException) {
    // Structured concurrency: never swallow a scope cancellation into an error result.
    throw e
} catch (e: ResponseException) {
    // This is reached only when call() throws for a non-2xx status instead of returning the
    // response.
    Result.failure(apiErrorForResponseException(e, tag, method))
} catch (e: HttpRequestTimeoutException) {
    SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
    Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
} catch (e: IOException) {
    SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
    Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
} catch (e: Throwable) {
    // Any other failure also surfaces, never swallowed.
    SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
    // Because this catches Throwable, JVM Errors are also reported as network_error.
    Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
}
