package com.seldaro.ui.market.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.market.model.MarketBundle
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform
import java.util.concurrent.CancellationException

/**
 * Fetches the server-driven [MarketBundle] via `GET api/v1/market/bundle`.
 *
 * ETag-aware: pass the cached ETag and a `304` returns [MarketBundleResult.NotModified]
 * so callers keep the persisted last-good without re-parsing.
 */
class MarketBundleNetwork {

    private val json: Json = AppJson.json

    /**
     * @param country  optional country, sent as `country` when not blank.
     * @param language optional language, sent as `lang` when not blank.
     * @param etag     last-known ETag for conditional refresh, or null.
     */
    suspend fun fetch(country: String?, language: String?, etag: String?): MarketBundleResult {
        val url = SeldaroConfig.shared().getRestApiEndPointFor(PATH)
        return try {
            val response = seldaroClient.get(url) {
                // Blank values are dropped, not sent as empty query parameters.
                country?.takeIf { it.isNotBlank() }?.let { parameter("country", it) }
                language?.takeIf { it.isNotBlank() }?.let { parameter("lang", it) }
                etag?.takeIf { it.isNotBlank() }?.let { header(HttpHeaders.IfNoneMatch, it) }
            }
            when {
                // Checked before isSuccess(), which only covers 2xx; otherwise a 304 would fall
                // through to Error.
                response.status.value == 304 -> MarketBundleResult.NotModified
                response.status.isSuccess() -> {
                    val body = response.bodyAsText()
                    // A blank 2xx body becomes an Error, so the caller keeps its last-good bundle.
                    if (body.isBlank()) {
                        MarketBundleResult.Error("empty body")
                    } else {
                        val bundle = json.decodeFromString(MarketBundle.serializer(), body)
                        // Null when the server sends no ETag header.
                        MarketBundleResult.Fresh(bundle, response.headers[HttpHeaders.ETag])
                    }
                }
                else -> MarketBundleResult.Error("HTTP ${response.status.value}")
            }
        } catch (c: CancellationException) {
            throw c
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "fetch failed: ${t.message}", t)
            MarketBundleResult.Error(t.message ?: "unknown")
        }
    }

    companion object {
        private const val TAG = "MarketBundleNetwork"
        private const val PATH = "api/v1/market/bundle"
        fun shared(): MarketBundleNetwork = KoinPlatform.getKoin().get<MarketBundleNetwork>()
    }
}
