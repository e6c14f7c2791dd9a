/*
 * Calls the platform REST endpoints that read an app's public auth configuration and that read,
 * write or remove one provider's admin credential. Each suspending method builds its URL from the
 * app id, plus the lowercased provider, through SeldaroConfig. It then sends a single request on
 * the shared seldaroClient. Any non-2xx status or thrown error is logged and folded into null or
 * false, while coroutine cancellation is rethrown. The Async adapters call those methods and turn
 * their outcome into Result, and the class itself holds no mutable state.
 */
package com.seldaro.core.feature.platform.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.platform.model.PlatformProviderCredentialView
import com.seldaro.core.feature.platform.model.PublicAuthConfigResponse
import com.seldaro.core.feature.platform.model.UpsertProviderCredentialRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform
import java.util.concurrent.CancellationException

/**
 * Thin Ktor HTTP wrapper for the platform auth-config and provider-credential endpoints:
 *   GET    /api/platforms/{appId}/auth-config
 *   GET    /api/platforms/{appId}/provider-credentials/{provider}   (admin)
 *   PUT    /api/platforms/{appId}/provider-credentials/{provider}   (admin)
 *   DELETE /api/platforms/{appId}/provider-credentials/{provider}   (admin)
 *
 * Exposed callbacks come in two flavors:
 *  - Suspend `fetchAuthConfig(appId)` etc. for coroutine callers.
 *  - `*Async` variants returning `Result<T>`.
 */
class PlatformAuthConfigNetwork : BaseNetwork() {

    /**
     * Decodes the success bodies of the two fetch methods; the upsert body is handed to setBody
     * instead.
     */
    private val json: Json = AppJson.json

    // ======================================================================
    // Suspending APIs — use from coroutines.
    // ======================================================================

    suspend fun fetchAuthConfig(appId: String): PublicAuthConfigResponse? {
        // A blank id returns null at once, with no request and no log line; fetchAuthConfigAsync
        // then reports it as a failure.
        if (appId.isBlank()) return null
        // The app id is placed into the path exactly as given, with no lowercasing.
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("api/platforms/$appId/auth-config")
        return try {
            val resp = seldaroClient.get { url(endpoint) }
            // Any status outside 200–299, for example 404 or 401, is logged with its code and
            // yields null without reading the body.
            if (!resp.status.isSuccess()) {
                SeldaroLogger.w("PlatformAuthConfigNetwork", "fetchAuthConfig($appId) -> status=${resp.status.value}")
                null
            } else {
                // Malformed JSON or a body that does not match the model throws here and is caught
                // below, so the caller sees null.
                json.decodeFromString(PublicAuthConfigResponse.serializer(), resp.bodyAsText())
            }
        } catch (e: CancellationException) {
            // On the JVM, coroutine cancellation uses this same exception class. Without this
            // rethrow, the Throwable branch would swallow cancellation and the coroutine would
            // carry on as if the request had merely failed.
            throw e
        } catch (t: Throwable) {
            SeldaroLogger.e("PlatformAuthConfigNetwork", "fetchAuthConfig($appId) failed", t)
            null
        }
    }

    suspend fun fetchCredentialAsAdmin(appId: String, provider: String): PlatformProviderCredentialView? {
        if (appId.isBlank() || provider.isBlank()) return null
        // Lowercasing the provider makes "Google" and "google" hit the same path; the app id keeps
        // its case.
        val path = "api/platforms/$appId/provider-credentials/${provider.lowercase()}"
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(path)
        return try {
            val resp = seldaroClient.get { url(endpoint) }
            if (!resp.status.isSuccess()) {
                SeldaroLogger.w("PlatformAuthConfigNetwork", "fetchCredentialAsAdmin($appId,$provider) -> status=${resp.status.value}")
                null
            } else {
                json.decodeFromString(PlatformProviderCredentialView.serializer(), resp.bodyAsText())
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            SeldaroLogger.e("PlatformAuthConfigNetwork", "fetchCredentialAsAdmin($appId,$provider) failed", t)
            null
        }
    }

    suspend fun upsertCredentialAsAdmin(
        appId: String,
        provider: String,
        request: UpsertProviderCredentialRequest,
    ): Boolean {
        if (appId.isBlank() || provider.isBlank()) return false
        val path = "api/platforms/$appId/provider-credentials/${provider.lowercase()}"
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(path)
        return try {
            // The result is true only for a 2xx response; blank arguments, error statuses and
            // exceptions all give false.
            val resp = seldaroClient.put {
                url(endpoint)
                contentType(ContentType.Application.Json)
                // A new key is generated on every call, so two separate calls with the same
                // request send different keys.
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            if (!resp.status.isSuccess()) {
                SeldaroLogger.w("PlatformAuthConfigNetwork", "upsertCredentialAsAdmin($appId,$provider) -> status=${resp.status.value}")
            }
            resp.status.isSuccess()
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            SeldaroLogger.e("PlatformAuthConfigNetwork", "upsertCredentialAsAdmin($appId,$provider) failed", t)
            false
        }
    }

    suspend fun deleteCredentialAsAdmin(appId: String, provider: String): Boolean {
        if (appId.isBlank() || provider.isBlank()) return false
        val path = "api/platforms/$appId/provider-credentials/${provider.lowercase()}"
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(path)
        return try {
            val resp = seldaroClient.delete {
                url(endpoint)
                header("Idempotency-Key", IdempotencyKey.fresh())
            }
            // A non-2xx status returns false without a log line; only exceptions are logged here.
            resp.status.isSuccess()
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            SeldaroLogger.e("PlatformAuthConfigNetwork", "deleteCredentialAsAdmin($appId,$provider) failed", t)
            false
        }
    }

    // ======================================================================
    // `*Async` adapters — wrap the suspending APIs in `Result`; cancellation is rethrown.
    // ======================================================================

    suspend fun fetchAuthConfigAsync(appId: String): Result<PublicAuthConfigResponse> =
        try {
            // A null from any cause (blank input, bad status, decode error or network error)
            // becomes an IllegalStateException via error(). The Throwable branch turns it into
            // Result.failure, so the original cause appears only in the log.
            Result.success(fetchAuthConfig(appId) ?: error("fetchAuthConfig returned null"))
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Result.failure(t)
        }

    suspend fun fetchCredentialAsAdminAsync(appId: String, provider: String): Result<PlatformProviderCredentialView> =
        try {
            Result.success(fetchCredentialAsAdmin(appId, provider) ?: error("fetchCredentialAsAdmin returned null"))
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Result.failure(t)
        }

    suspend fun upsertCredentialAsAdminAsync(
        appId: String,
        provider: String,
        request: UpsertProviderCredentialRequest,
    ): Result<Boolean> = try {
        // The inner method reports failure as false rather than throwing, so failures usually
        // arrive as Result.success(false). Callers must check the value, not just isSuccess.
        Result.success(upsertCredentialAsAdmin(appId, provider, request))
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        Result.failure(t)
    }

    suspend fun deleteCredentialAsAdminAsync(appId: String, provider: String): Result<Boolean> =
        try {
            // Works like the upsert adapter: a rejected delete is still a successful Result that
            // holds false.
            Result.success(deleteCredentialAsAdmin(appId, provider))
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Result.failure(t)
        }

    /** Convenience: returns the singleton instance from Koin. */
    companion object {
        /**
         * Looks the instance up in Koin's global container, which fails if Koin has not been
         * started or holds no definition for this class.
         */
        fun shared(): PlatformAuthConfigNetwork = KoinPlatform.getKoin().get()
    }
}
