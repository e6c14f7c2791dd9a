package com.seldaro.ui.market.network

import com.seldaro.core.feature.market.model.MarketBundle

/**
 * A closed set, so the `when` in MarketStore.refresh covers every case without an else branch.
 */
sealed interface MarketBundleResult {
    /** New bundle + the server ETag to persist for the next refresh. */
    data class Fresh(val bundle: MarketBundle, val etag: String?) : MarketBundleResult
    /** Server says 304 — the cached bundle is still current. */
    data object NotModified : MarketBundleResult
    /** Request or parse failure, with its reason. */
    data class Error(val reason: String) : MarketBundleResult
}
