/*
 * Wraps the platform profile REST endpoints in suspend calls that fetch one or all profiles, save
 * one with PUT, and delete one. Each call builds its URL from the shared config, sends it through
 * seldaroClient, treats any non-success status as failure, and decodes a successful body as an
 * envelope whose payload is returned. Errors other than cancellation are logged and become null,
 * an empty list or false. The Async wrappers repackage those results as Result values, and
 * shared() resolves the instance from Koin.
 */
package com.seldaro.core.feature.platform.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.platform.registry.PlatformProfile
import com.seldaro.core.log.SeldaroLogger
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
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.ListSerializer
import org.koin.mp.KoinPlatform

/**
 * HTTP client for the per-platform profile CRUD endpoints.
 *
 * Paths (relative to `SeldaroConfig.getRestApiEndPointFor(...)`):
 *   - `api/platforms/{appId}/profile`   GET / PUT / DELETE
 *   - `api/platforms/profile`           GET
 *
 * Requests go through the shared `seldaroClient`; PUT and DELETE carry a
 * fresh `Idempotency-Key` header.
 */
internal class PlatformProfileNetwork : BaseNetwork() {

    /**
     * Returns the envelope payload for appId, or null on a non-success status, a network error or
     * a decode error; a success envelope without payload also gives null, which looks the same as
     * a failure to callers.
     */
    suspend fun fetch(appId: String): PlatformProfile? {
        return try {
            val endpoint = SeldaroConfig.shared()
                .getRestApiEndPointFor("api/platforms/$appId/profile")
            val response = seldaroClient.get {
                url(endpoint)
            }
            // On failure the body is not read; only the numeric status goes to the log.
            if (!response.status.isSuccess()) {
                SeldaroLogger.w(TAG, "fetch($appId) failed with ${response.status.value}")
                return null
            }
            val envelope = decoder.decodeFromString(
                ApiEnvelope.serializer(PlatformProfile.serializer()),
                response.bodyAsText(),
            )
            envelope.payload
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: Throwable) {
            SeldaroLogger.e(TAG, "fetch($appId) failed: ${ex.message}", ex)
            null
        }
    }

    /**
     * A non-success status, a thrown error and a missing payload all come back as an empty list.
     */
    suspend fun fetchAll(): List<PlatformProfile> {
        return try {
            val endpoint = SeldaroConfig.shared()
                .getRestApiEndPointFor("api/platforms/profile")
            val response = seldaroClient.get {
                url(endpoint)
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.w(TAG, "fetchAll() failed with ${response.status.value}")
                return emptyList()
            }
            val envelope = decoder.decodeFromString(
                ApiEnvelope.serializer(ListSerializer(PlatformProfile.serializer())),
                response.bodyAsText(),
            )
            // orEmpty turns an absent payload into an empty list so the return type stays
            // non-null.
            envelope.payload.orEmpty()
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: Throwable) {
            SeldaroLogger.e(TAG, "fetchAll() failed: ${ex.message}", ex)
            emptyList()
        }
    }

    /**
     * Sends the profile as JSON to the path keyed by profile.appId and returns the profile decoded
     * from the response envelope, not the argument passed in.
     */
    suspend fun save(profile: PlatformProfile): PlatformProfile? {
        return try {
            val endpoint = SeldaroConfig.shared()
                .getRestApiEndPointFor("api/platforms/${profile.appId}/profile")
            val response = seldaroClient.put {
                url(endpoint)
                contentType(ContentType.Application.Json)
                // Each call makes its own key, so calling save twice for the same profile sends
                // two different keys.
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(profile)
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.w(TAG, "save(${profile.appId}) failed with ${response.status.value}")
                return null
            }
            val envelope = decoder.decodeFromString(
                ApiEnvelope.serializer(PlatformProfile.serializer()),
                response.bodyAsText(),
            )
            envelope.payload
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: Throwable) {
            SeldaroLogger.e(TAG, "save(${profile.appId}) failed: ${ex.message}", ex)
            null
        }
    }

    /**
     * True only for a success status; the body is never read, so no decoding step can fail here.
     */
    suspend fun delete(appId: String): Boolean {
        return try {
            val endpoint = SeldaroConfig.shared()
                .getRestApiEndPointFor("api/platforms/$appId/profile")
            val response = seldaroClient.delete {
                url(endpoint)
                header("Idempotency-Key", IdempotencyKey.fresh())
            }
            val ok = response.status.isSuccess()
            if (!ok) {
                SeldaroLogger.w(TAG, "delete($appId) failed with ${response.status.value}")
            }
            ok
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: Throwable) {
            SeldaroLogger.e(TAG, "delete($appId) failed: ${ex.message}", ex)
            false
        }
    }

    // ---------------------------------------------------------------------
    // Result-returning wrappers; cancellation is rethrown.
    // ---------------------------------------------------------------------

    suspend fun fetchAsync(appId: String): Result<PlatformProfile> {
        return try {
            // fetch throws only on cancellation, so this mainly turns its null into an
            // IllegalStateException failure; the original cause is in the log, not in the Result.
            Result.success(fetch(appId) ?: error("PlatformProfileNetwork.fetch returned null"))
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: Throwable) {
            Result.failure(ex)
        }
    }

    suspend fun fetchAllAsync(): Result<List<PlatformProfile>> {
        return try {
            // fetchAll throws only on cancellation, so this is a success even when the request
            // failed, carrying an empty list.
            Result.success(fetchAll())
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: Throwable) {
            Result.failure(ex)
        }
    }

    suspend fun saveAsync(profile: PlatformProfile): Result<PlatformProfile> {
        return try {
            // Like fetchAsync, a null from save becomes an IllegalStateException failure with this
            // message.
            Result.success(save(profile) ?: error("PlatformProfileNetwork.save returned null"))
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: Throwable) {
            Result.failure(ex)
        }
    }

    suspend fun deleteAsync(appId: String): Result<Boolean> {
        return try {
            // A false from delete stays success(false), so a failed delete shows in the value
            // rather than as a Result failure.
            Result.success(delete(appId))
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: Throwable) {
            Result.failure(ex)
        }
    }

    companion object {
        private const val TAG = "PlatformProfileNetwork"

        /**
         * Looks up the instance in Koin's global container on every call; Koin throws if no
         * definition is registered.
         */
        fun shared(): PlatformProfileNetwork = KoinPlatform.getKoin().get()
    }
}
