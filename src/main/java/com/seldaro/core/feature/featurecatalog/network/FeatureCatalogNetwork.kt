/*
 * Reads and toggles feature catalog entries over HTTP through the shared client, decoding JSON
 * envelopes and returning only their payload. Both calls resolve the endpoint from config on each
 * call, log non-success statuses and thrown errors, and return an empty list or null instead of
 * throwing, except that coroutine cancellation is rethrown. A Koin-resolved instance is reachable
 * through shared().
 */
package com.seldaro.core.feature.featurecatalog.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.get
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.Serializable
import org.koin.mp.KoinPlatform

/**
 * Thin HTTP layer over `/api/admin/feature-catalog`.
 */
class FeatureCatalogNetwork : BaseNetwork() {

    /**
     * Fetches the full catalog; an empty list on failure.
     */
    suspend fun listAll(): List<FeatureCatalogEntry> = try {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("api/admin/feature-catalog")
        val response = seldaroClient.get(url)
        if (response.status.isSuccess()) {
            // A 2xx response whose body fails to decode throws into the Throwable branch below, so
            // it also yields an empty list.
            AppJson.json.decodeFromString(FeatureCatalogListEnvelope.serializer(), response.bodyAsText()).payload
        } else {
            SeldaroLogger.w(TAG, "listAll() failed with ${response.status.value}")
            emptyList()
        }
    } catch (e: CancellationException) {
        // Rethrown before the Throwable catch so cancelling the calling coroutine is not swallowed
        // into an empty result.
        throw e
    } catch (e: Throwable) {
        SeldaroLogger.e(TAG, "listAll() failed: ${e.message}", e)
        emptyList()
    }

    /** Flips one entry on or off; null on failure. */
    suspend fun setEnabled(key: String, enabled: Boolean): FeatureCatalogEntry? = try {
        // The entry is chosen by its key in the path, while the new state travels in the JSON
        // body.
        val url = SeldaroConfig.shared().getRestApiEndPointFor("api/admin/feature-catalog/$key")
        val response = seldaroClient.put(url) {
            contentType(ContentType.Application.Json)
            setBody(AppJson.json.encodeToString(ToggleRequest.serializer(), ToggleRequest(enabled)))
        }
        if (response.status.isSuccess()) {
            AppJson.json.decodeFromString(FeatureCatalogEntryEnvelope.serializer(), response.bodyAsText()).payload
        } else {
            SeldaroLogger.w(TAG, "setEnabled($key, $enabled) failed with ${response.status.value}")
            // A null here looks the same to callers as a thrown error or decode failure.
            null
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        SeldaroLogger.e(TAG, "setEnabled($key, $enabled) failed: ${e.message}", e)
        null
    }

    companion object {
        private const val TAG = "FeatureCatalogNetwork"

        /**
         * Resolves from the global Koin container, which must already define FeatureCatalogNetwork
         * or get() throws.
         */
        fun shared(): FeatureCatalogNetwork = KoinPlatform.getKoin().get()
    }
}

/** Body for `PUT /api/admin/feature-catalog/{key}`. */
@Serializable
private data class ToggleRequest(val enabled: Boolean)
