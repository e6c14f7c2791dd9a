package com.seldaro.core.error

import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpStatusCode
import io.ktor.util.reflect.TypeInfo
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** Best-effort mapping of an HTTP status to the backend's canonical error-code ids. */
private val statusErrorCodes: Map<Int, String> = mapOf(
    400 to "validation.invalid_format",
    401 to "auth.token_invalid",
    403 to "perm.insufficient_role",
    404 to "resource.not_found",
    409 to "resource.conflict",
    410 to "resource.gone",
    413 to "validation.too_long",
    422 to "validation.invalid_format",
    426 to "request.version_too_old",
    429 to "request.rate_limited",
    500 to "server.internal",
    502 to "server.dependency_down",
    503 to "server.unready",
    504 to "server.dependency_down",
)

/** Map an HTTP status code to a canonical error-code id. */
fun errorCodeFromStatus(status: HttpStatusCode): String =
    statusErrorCodes[status.value] ?: "server.internal"

/**
 * Convert an error [HttpResponse] into a [SeldaroApiException], parsing the backend
 * `{ code, message, details }` error envelope when present, falling back to the status code
 * otherwise.
 */
suspend fun HttpResponse.toSeldaroApiException(): SeldaroApiException {
    val status = this.status.value
    // Statuses missing from the table, e.g. 418, map to "server.internal".
    val fallbackCode = errorCodeFromStatus(this.status)
    return try {
        // Full type info is optional; reflection may be unavailable on some platforms.
        val errorType: KType? = try {
            // On failure, TypeInfo is built from the class alone.
            typeOf<ErrorResponse>()
        } catch (_: Throwable) {
            null
        }
        // A null body fails the cast, which lands in the fallback below like any parse error.
        val body: ErrorResponse =
            call.bodyNullable(
                TypeInfo(ErrorResponse::class, errorType),
            ) as ErrorResponse
        // Blank code, blank message and empty details count as absent, e.g. a blank code with
        // status 409 gives "resource.conflict".
        SeldaroApiException(
            code = body.code.ifBlank { fallbackCode },
            message = body.message.ifBlank { null },
            httpStatus = status,
            details = body.details.ifEmpty { null },
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Body wasn't a parseable error envelope (e.g. plain-text 504), fall back to status.
        SeldaroApiException(
            code = fallbackCode,
            message = "HTTP $status",
            httpStatus = status,
            cause = e,
        )
    }
}

/** Convert a Ktor response exception into a [SeldaroApiException]. */
fun ResponseException.toSeldaroApiException(): SeldaroApiException {
    // The body is not read here; the message is Ktor's own exception text.
    val status = response.status
    return SeldaroApiException(
        code = errorCodeFromStatus(status),
        message = message,
        httpStatus = status.value,
        cause = this,
    )
}

/**
 * Run [block] and translate transport failures into the `:core:error` sealed taxonomy:
 * HTTP error responses become [SeldaroApiException]; connectivity problems (timeouts,
 * DNS/TLS/socket failures) become [TransientNetworkException].
 */
suspend inline fun <T> mapHttpException(crossinline block: suspend () -> T): T =
    try {
        // Only the listed exceptions are translated; anything else thrown by block propagates
        // unchanged.
        block()
    } catch (e: ClientRequestException) {
        throw e.toSeldaroApiException()
    } catch (e: ServerResponseException) {
        throw e.toSeldaroApiException()
    } catch (e: ResponseException) {
        // The two catches above map exactly like this one; this catch also covers any other
        // ResponseException subtype.
        throw e.toSeldaroApiException()
    } catch (e: HttpRequestTimeoutException) {
        // This catch sits before the IOException one so timeouts keep their own message.
        throw TransientNetworkException(message = "HTTP request timeout", cause = e)
    } catch (e: IOException) {
        throw TransientNetworkException(message = "network IO error: ${e.message}", cause = e)
    }
