/*
 * Builds and shares the SDK's Ktor HttpClient. createSeldaroClient puts together one config that
 * installs JSON, WebSockets, timeouts, retries, masked logging, a 401/426 validator and
 * per-request default headers taken from SeldaroClientConfig. Once the client is built, it adds an
 * HttpSend interceptor that refreshes the token and resends the request once after a 401. The
 * seldaroClient getter creates a single instance on first use and keeps it in an atomic reference.
 * resetSeldaroClient clears and closes that instance, so the next read builds a new client from
 * the current config.
 */
package com.seldaro.core.network.rest

import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.security.CertificatePinning
import com.seldaro.core.network.security.installCertificatePinning
import com.seldaro.core.update.ForceUpdateState
import com.seldaro.core.update.forceUpdateFromErrorBody
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.call.HttpClientCall
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.HttpCallValidator
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.plugin
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import java.util.concurrent.atomic.AtomicReference

/**
 * Null means no client has been built yet or the last one was reset.
 */
private val seldaroClientHolder = AtomicReference<HttpClient?>(null)

/**
 * A null engine lets Ktor pick its default engine, and only then can pinning apply at the engine
 * level.
 */
fun createSeldaroClient(engine: HttpClientEngine? = null): HttpClient {
    // Kept as a lambda so the same setup is shared by both constructor branches below.
    val config: HttpClientConfig<*>.() -> Unit = {
        expectSuccess = true

        install(ContentNegotiation) { json(AppJson.json) }
        install(WebSockets) { pingIntervalMillis = 15_000 }

        install(HttpTimeout) {
            // The request timeout bounds a whole attempt, while the socket timeout bounds
            // inactivity between packets.
            requestTimeoutMillis = 30_000
            connectTimeoutMillis = 10_000
            socketTimeoutMillis  = 30_000
        }

        SeldaroClientConfig.extraPluginInstaller(this)

        installIdempotentRetry()

        install(Logging) {
            logger = object : Logger {
                override fun log(message: String) = SeldaroLogger.d("HTTP", message)
            }
            level = SeldaroClientConfig.networkLogLevel

            // Sanitize sensitive headers from network logs
            sanitizeHeader { header ->
                header.equals(HttpHeaders.Authorization, ignoreCase = true) || 
                header.equals("X-API-Key", ignoreCase = true) || 
                header.equals(HttpHeaders.Cookie, ignoreCase = true) ||
                header.equals(HttpHeaders.SetCookie, ignoreCase = true) ||
                header.equals("X-Step-Up-Token", ignoreCase = true)
            }
        }

        installUnauthorizedAndUpgradeHandler()

        defaultRequest {
            // This runs for every request, so a rotated token is picked up at once; a null or
            // empty token leaves Authorization unset.
            SeldaroClientConfig.tokenProvider?.invoke()?.takeIf { it.isNotEmpty() }?.let { token ->
                header(HttpHeaders.Authorization, "Bearer $token")
            }
            header("X-Requested-With", "SeldaroSDK")
            header("X-Seldaro-Version", SeldaroClientConfig.SDK_VERSION)
            // Read directly; appId MUST be configured via SeldaroSDK.init per consumer,
            // otherwise issuing a request throws IllegalStateException.
            val configuredApp = SeldaroClientConfig.appId
            check(configuredApp.isNotEmpty()) {
                "SeldaroClientConfig.appId is empty — call SeldaroSDK.init { appId = \"...\" } before issuing any network request. " +
                "Backward-compat fallback was removed in 2.3.0."
            }
            header("X-App-ID", configuredApp)

            val apiKey = SeldaroClientConfig.apiKey
            if (apiKey.isNotEmpty()) {
                header("X-API-Key", apiKey)
            }
        }

        if (CertificatePinning.enabled) {
            installCertificatePinning()
        }
    }

    // A caller-supplied engine still gets the plugin-level pinning from the config, but the
    // engine's own settings are left as they are, hence the warning.
    return if (engine != null) {
        if (CertificatePinning.enabled) {
            SeldaroLogger.w(
                "CertificatePinning",
                "createSeldaroClient(engine) was given a pre-built engine: engine-level certificate pinning is NOT applied to it — configure pinning on that engine yourself.",
            )
        }
        HttpClient(engine, config).also { installUnauthorizedRefreshRetry(it) }
    } else {
        HttpClient(config).also { installUnauthorizedRefreshRetry(it) }
    }
}

private fun installUnauthorizedRefreshRetry(client: HttpClient) {
    // Because expectSuccess is true, a 401 can come back either as a returned call or as a
    // ResponseException thrown by execute, so both paths below handle it the same way.
    client.plugin(HttpSend).intercept { request ->
        val allowRefresh = !isAuthRoutePath(request.url.buildString())

        // Re-sends the request with the token currently supplied by the provider
        suspend fun resend(): HttpClientCall {
            // Removing the header first keeps the old and new Bearer values from both being sent
            // on the retry.
            request.headers.remove(HttpHeaders.Authorization)
            SeldaroClientConfig.tokenProvider?.invoke()?.takeIf { it.isNotEmpty() }?.let { token ->
                request.headers.append(HttpHeaders.Authorization, "Bearer $token")
            }
            return execute(request)
        }

        try {
            val originalCall = execute(request)
            if (originalCall.response.status != HttpStatusCode.Unauthorized || !allowRefresh) {
                return@intercept originalCall
            }

            // Without a refresh callback, or when it returns false, the original 401 result stands
            // and only one resend is ever tried.
            val refresh = SeldaroClientConfig.refreshOnUnauthorized ?: return@intercept originalCall
            if (!refresh()) return@intercept originalCall

            resend()
        } catch (e: ResponseException) {
            if (e.response.status != HttpStatusCode.Unauthorized || !allowRefresh) throw e

            val refresh = SeldaroClientConfig.refreshOnUnauthorized ?: throw e
            if (!refresh()) throw e

            resend()
        }
    }
}

private fun HttpClientConfig<*>.installIdempotentRetry() {
    install(HttpRequestRetry) {
        // Two retries allow up to three attempts in total.
        maxRetries = 2
        // Only GET or requests with an Idempotency-Key are retried. A GET getting a 502 is
        // retried, while a POST without the key getting a 503 is not.
        retryIf { request, response ->
            (request.method == HttpMethod.Get || request.headers.contains("Idempotency-Key")) && 
                response.status.value in 500..599
        }
        retryOnExceptionIf { request, cause ->
            (request.method == HttpMethod.Get || request.headers.contains("Idempotency-Key")) && 
                (cause is ServerResponseException || cause !is ResponseException)
        }
        // Each wait grows by a factor of two, is capped at 10 seconds and gets up to 1 second of
        // random jitter.
        exponentialDelay(base = 2.0, maxDelayMs = 10_000, randomizationMs = 1_000)
    }
}

/**
 * This is a plain substring test, so any URL containing one of these fragments anywhere counts as
 * an auth route.
 */
private fun isAuthRoutePath(path: String): Boolean =
    path.contains("/auth/") || path.contains("/refresh") || path.contains("/otp/")

private fun HttpClientConfig<*>.installUnauthorizedAndUpgradeHandler() {
    install(HttpCallValidator) {
        // This hook only sees failures; a successful response never reaches it.
        handleResponseExceptionWithRequest { cause, request ->
            val response = (cause as? ResponseException)?.response ?: return@handleResponseExceptionWithRequest

            if (response.status == HttpStatusCode.Unauthorized) {
                SeldaroLogger.w("HTTP", "401 Unauthorized — token expired or invalid")
                // The check uses only the encoded path, so a failed login does not fire the global
                // unauthorized callback.
                if (!isAuthRoutePath(request.url.encodedPath)) {
                    SeldaroClientConfig.onUnauthorized?.invoke()
                }
            }

            if (response.status == HttpStatusCode.UpgradeRequired) {
                SeldaroLogger.w("HTTP", "426 Upgrade Required — server demands a client update")
                // If the body cannot be read, an empty string is passed on, so the force-update
                // notification still happens.
                val body = try {
                    response.bodyAsText()
                } catch (e: Exception) {
                    ""
                }
                ForceUpdateState.notify(forceUpdateFromErrorBody(body))
            }
        }
    }
}

val seldaroClient: HttpClient
    get() {
        // Two threads may both build a client. The one that loses compareAndSet closes its copy
        // and loops back to return the winner's.
        while (true) {
            seldaroClientHolder.get()?.let { return it }
            val newClient = createSeldaroClient()
            if (seldaroClientHolder.compareAndSet(null, newClient)) {
                return newClient
            }
            newClient.close()
        }
    }

fun resetSeldaroClient() {
    // getAndSet lets only one caller close the old client. The next seldaroClient read builds a
    // fresh one.
    seldaroClientHolder.getAndSet(null)?.close()
}
