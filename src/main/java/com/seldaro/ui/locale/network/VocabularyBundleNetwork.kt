package com.seldaro.ui.locale.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.localization.model.VocabularyBundle
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders

import java.util.concurrent.CancellationException

import kotlinx.serialization.json.Json

import org.koin.mp.KoinPlatform

/**
 * Thin wrapper around the vocabulary bundle endpoint.
 *
 * Endpoint contract:
 *
 * - `GET /api/v1/vocabulary?businessId=&locale=&verifiedOnly=true` (each query parameter optional)
 * - Header `If-None-Match: <etag>` for conditional revalidation.
 * - `2xx application/json` with body = [VocabularyBundle].
 * - `304` when the cached ETag matches.
 *
 * Doesn't touch storage; callers decide what to do with the result.
 */
class VocabularyBundleNetwork {

    private val json: Json = AppJson.json

    /**
     * @param businessId Optional business id; omitted when null or blank.
     * @param locale Optional locale filter; omitted when null or blank.
     * @param verifiedOnly When `true`, sends `verifiedOnly=true`.
     * @param etag Cached ETag from a previous response. Pass null on cold start.
     */
    suspend fun fetch(
        businessId: String?,
        locale: String?,
        verifiedOnly: Boolean = false,
        etag: String? = null,
    ): VocabularyBundleResult {
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor(PATH)
            val response = seldaroClient.get(url) {
                businessId?.takeIf { it.isNotBlank() }?.let { parameter("businessId", it) }
                locale?.takeIf { it.isNotBlank() }?.let { parameter("locale", it) }
                // When false, the parameter is left out entirely rather than sent as "false".
                if (verifiedOnly) parameter("verifiedOnly", "true")
                // A blank ETag sends no header, so the request is unconditional.
                if (!etag.isNullOrBlank()) header(HttpHeaders.IfNoneMatch, etag)
            }
            // A 304 falls outside 200..299, so without its own branch a revalidation hit would
            // become an Error.
            when (response.status.value) {
                304 -> VocabularyBundleResult.NotModified
                in 200..299 -> {
                    val body = response.bodyAsText()
                    // An empty 2xx body is reported as an Error rather than passed to the decoder.
                    if (body.isBlank()) VocabularyBundleResult.Error("empty body")
                    else VocabularyBundleResult.Fresh(
                        bundle = json.decodeFromString(VocabularyBundle.serializer(), body),
                        etag = response.headers[HttpHeaders.ETag],
                    )
                }
                else -> VocabularyBundleResult.Error("HTTP ${response.status.value}")
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation reaches the caller instead of being reported as
            // an Error result.
            throw e
        } catch (t: Throwable) {
            // Decode failures and a failing endpoint lookup also land here, so every failure comes
            // back as an Error and never as a thrown exception.
            SeldaroLogger.e(TAG, "fetch failed: ${t.message}", t)
            VocabularyBundleResult.Error(t.message ?: "unknown")
        }
    }

    companion object {
        private const val TAG = "VocabularyBundleNetwork"
        private const val PATH = "api/v1/vocabulary"

        /** Convenience accessor for the Koin-registered singleton. */
        fun shared(): VocabularyBundleNetwork = KoinPlatform.getKoin().get()
    }
}
