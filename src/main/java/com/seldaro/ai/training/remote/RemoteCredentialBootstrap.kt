package com.seldaro.ai.training.remote

import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.TrainingException
import com.seldaro.ai.training.trainingJson
import io.ktor.client.HttpClient
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.accept
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Mints and caches the bearer token a remote host needs.
 */
class RemoteCredentialBootstrap(
    endpoint: String,
    /** The client id sent to the host when minting. */
    val clientId: String,
    /** Where the durable credential lives. */
    private val store: suspend (cacheKey: String) -> String?,
    /** Persists a freshly minted credential. */
    private val save: suspend (cacheKey: String, token: String) -> Unit,
    private val http: HttpClient,
    /** Defaults to a per-client-per-host slot. */
    val cacheKey: String = defaultCacheKey(clientId, endpoint),
) {
    val endpoint: String = endpoint.trim().trimEnd('/')

    private var cached: String? = null

    /** Number of credentials minted by this instance. */
    var mints: Int = 0
        private set

    private val mutex = Mutex()

    /**
     * The credential to send. Checks the in-process value, then the durable
     * slot, and mints only when both are empty.
     */
    suspend fun token(): String = mutex.withLock {
        cached?.let { return@withLock it }

        val stored = store(cacheKey)
        if (!stored.isNullOrBlank()) {
            cached = stored
            return@withLock stored
        }

        mint()
    }

    /**
     * A fresh credential after the one in hand was refused.
     *
     * [stale] is the token the caller is trying to replace. When another
     * caller already minted a different one, that is used instead.
     */
    suspend fun refresh(stale: String): String = mutex.withLock {
        val current = cached
        if (current != null && current != stale) {
            return@withLock current
        }

        mint()
    }

    /** Drop the cached value. */
    suspend fun invalidate() {
        mutex.withLock { cached = null }
    }

    private suspend fun mint(): String {
        val response = try {
            http.prepareGet("$endpoint$CREDENTIAL_PATH") {
                parameter("client_id", clientId)
                accept(ContentType.Application.Json)
            }.execute()
        } catch (error: CancellationException) {
            throw error
        } catch (error: ResponseException) {
            val body = runCatching { error.response.bodyAsText() }.getOrDefault("")
            throw RemoteErrors.fromBody(error.response.status, body, endpoint)
        } catch (error: Exception) {
            throw TrainingException(
                code = "remote_unreachable",
                message = "$endpoint is not reachable to issue a credential " +
                    "(${error.message ?: error::class.simpleName})",
                hint = FailureCodes.remedy("remote_unreachable"),
                retryable = true,
                cause = error,
            )
        }

        val body = runCatching { response.bodyAsText() }.getOrDefault("")
        if (!response.status.isSuccess()) {
            throw RemoteErrors.fromBody(response.status, body, endpoint)
        }

        val token = runCatching { trainingJson.parseToJsonElement(body) }
            .getOrNull()
            ?.let { it as? JsonObject }
            ?.get("token")
            ?.let { it as? JsonPrimitive }
            ?.takeIf { it.isString }
            ?.content
            ?.takeIf { it.isNotBlank() }
            ?: throw TrainingException(
                code = "remote_protocol_error",
                message = "$endpoint$CREDENTIAL_PATH answered without a token",
                hint = FailureCodes.remedy("remote_protocol_error"),
                retryable = false,
                status = response.status.value,
            )

        mints += 1
        cached = token
        save(cacheKey, token)
        return token
    }

    companion object {
        const val CREDENTIAL_PATH = "/v1/mcp/credential"

        const val CLIENT_DESKTOP_REMOTE = "seldaro-desktop-remote"
        const val CLIENT_CLI = "seldaro-cli"
        const val CLIENT_OBSERVER = "seldaro-observer"

        fun defaultCacheKey(clientId: String, endpoint: String): String {
            val normalised = endpoint.trim().trimEnd('/').substringAfter("://")
            return "training_remote_token_${clientId}_$normalised"
                .map { char -> if (char.isLetterOrDigit() || char in "._-") char else '_' }
                .joinToString("")
        }
    }
}
