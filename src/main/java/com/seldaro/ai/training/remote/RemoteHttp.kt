package com.seldaro.ai.training.remote

import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.TrainingException
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.pluginOrNull
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.encodeURLPathPart
import java.util.concurrent.CancellationException

/**
 * Shared HTTP plumbing for the remote controllers.
 *
 * Holds the base URL, folds every recoverable failure into a typed
 * [TrainingException], and enforces two rules:
 *  - every request carries a credential read from [credentials];
 *  - a 401 refreshes the credential once and replays, but only for replayable work.
 */
internal class RemoteHttp(
    endpoint: String,
    val credentials: RemoteCredentialBootstrap,
    val http: HttpClient,
) {
    /** [endpoint] trimmed and without a trailing slash, so [url] joins cleanly. */
    val base: String = endpoint.trim().trimEnd('/')

    /** Builds `base + path`. */
    fun url(path: String): String = base + path

    /**
     * Runs one exchange with bounded handling of expired credentials.
     *
     * [configure] runs once per attempt; the token is injected after it. [handle] runs while
     * the response is still open, so it must fully decode whatever it needs and return a value
     * that does not reference the response.
     *
     * Replay after a 401 is permitted only when [replayable] is true, which is the default.
     * Work that must not be sent twice opts out with `false`.
     */
    suspend fun <T> exchange(
        replayable: Boolean = true,
        timeoutMillis: Long? = null,
        configure: HttpRequestBuilder.() -> Unit,
        handle: suspend (HttpResponse) -> T,
    ): T {
        // Together with the refresh below, this bounds the loop to two attempts: the original and
        // one replay with a refreshed token.
        var refreshed = false
        var token = credentials.token()
        while (true) {
            val attempt: Attempt<T> = try {
                // A fresh builder per attempt means configure runs again on a replay, so no header
                // or body from the rejected attempt is carried over.
                val builder = HttpRequestBuilder().also(configure)
                builder.header(HttpHeaders.Authorization, "Bearer $token")
                builder.applyTimeout(timeoutMillis)
                HttpStatement(builder, http).execute { response ->
                    if (response.status == HttpStatusCode.Unauthorized) {
                        // The 401 body is read here because it must be consumed while the response
                        // is still open.
                        Attempt.Unauthorized(errorFor(response))
                    } else {
                        Attempt.Done(handle(response))
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown before the catch-all below, so coroutine cancellation is never reported
                // as a retryable remote_unreachable failure.
                throw e
            } catch (e: TrainingException) {
                // Typed errors, whether from handle or from errorFor, pass through unchanged
                // instead of being wrapped as unreachable.
                throw e
            } catch (e: ResponseException) {
                // Raised when the client validates the status itself. Recover a 401 so it
                // still triggers the refresh below; anything else becomes the typed error
                // it stands for rather than escaping the exchange.
                if (e.response.status == HttpStatusCode.Unauthorized) {
                    Attempt.Unauthorized(errorFor(e.response))
                } else {
                    throw errorFor(e.response)
                }
            } catch (e: Exception) {
                // Any other failure, including one thrown by handle that is not a
                // TrainingException, becomes the retryable remote_unreachable error.
                throw unreachable(e)
            }
            when (attempt) {
                is Attempt.Done -> return attempt.value
                is Attempt.Unauthorized -> {
                    // Retry at most once, and only for replayable work.
                    if (refreshed || !replayable) {
                        // Reached on a second 401 after a refresh, or on the first 401 when replay
                        // is not allowed. Because the credential was refused, the error is not
                        // retryable.
                        throw TrainingException(
                            code = "not_authenticated",
                            message =
                                "$base refused this client's credential: ${attempt.error.message}",
                            hint =
                                FailureCodes.remedy("not_authenticated"),
                            retryable = false,
                            status = 401,
                        )
                    }
                    // The rejected token is passed to refresh, and the next iteration sends
                    // whatever refresh returns.
                    token = credentials.refresh(token)
                    refreshed = true
                }
            }
        }
    }

    /**
     * Applies [millis] as both the request and socket timeout, but only when the
     * [HttpTimeout] plugin is installed on [http]; otherwise the request is left as it is.
     */
    fun HttpRequestBuilder.applyTimeout(millis: Long?) {
        millis ?: return
        http.pluginOrNull(HttpTimeout) ?: return
        timeout {
            requestTimeoutMillis = millis
            socketTimeoutMillis = millis
        }
    }

    /** What a single attempt produced. */
    private sealed interface Attempt<out T> {
        /** The attempt completed; [value] was decoded while the response was open. */
        class Done<T>(val value: T) : Attempt<T>

        /** The credential was rejected; the error is kept only for the terminal case. */
        class Unauthorized(val error: TrainingException) : Attempt<Nothing>
    }

    companion object {
        /** A timeout value for [exchange] that never fires in practice. */
        const val NO_TIMEOUT: Long = Long.MAX_VALUE

        /** URL-encodes one path segment. */
        fun segment(value: String): String = value.encodeURLPathPart()
    }

    /** Maps a transport failure to the retryable `remote_unreachable` failure. */
    fun unreachable(cause: Throwable): TrainingException {
        // Falls back to the class name when there is no message, and to fixed text when the class
        // has no simple name.
        val detail = cause.message ?: cause::class.simpleName ?: "transport error"
        return TrainingException(
            code = "remote_unreachable",
            message = "$base is not reachable ($detail)",
            hint = FailureCodes.remedy("remote_unreachable"),
            retryable = true,
            cause = cause,
        )
    }

    /** Builds the typed error for [response], using an empty body if it cannot be read. */
    suspend fun errorFor(response: HttpResponse): TrainingException {
        // An unreadable body falls back to empty text, so a status-based error is still produced.
        val body = runCatching { response.bodyAsText() }.getOrDefault("")
        return RemoteErrors.fromBody(response.status, body, base)
    }
}
