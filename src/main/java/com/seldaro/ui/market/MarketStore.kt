package com.seldaro.ui.market

import com.seldaro.core.feature.market.model.MarketBundle
import com.seldaro.core.feature.market.model.MarketContext
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.storage.store.UserDefaults
import com.seldaro.ui.locale.SeldaroStrings
import com.seldaro.ui.market.network.MarketBundleNetwork
import com.seldaro.ui.market.network.MarketBundleResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json

/**
 * Host-side store for the [MarketBundle]. Boots from the last persisted
 * bundle, then refreshes from the server with ETag. Pushes the bundle's
 * strings into [com.seldaro.ui.locale.SeldaroStrings] and switches its language.
 *
 * The whole bundle is persisted under one key (`market.bundle.json`); the
 * ETag is a separate small key so a 304 skips decode.
 */
object MarketStore {
    private const val TAG = "MarketStore"
    private const val KEY_BUNDLE = "market.bundle.json"
    private const val KEY_ETAG = "market.bundle.etag"

    private val json: Json = AppJson.json

    private val _context = MutableStateFlow(com.seldaro.core.feature.market.model.MarketContext())
    val context: StateFlow<MarketContext> = _context

    /** Hydrate from the persisted bundle. Cheap, synchronous. */
    fun bootFromCache() {
        val raw = UserDefaults.shared().retrieve(KEY_BUNDLE)
        // Nothing persisted yet: the context keeps its default value.
        if (raw.isBlank()) return
        // A decode failure is only logged and leaves the current context unchanged.
        runCatching { json.decodeFromString(MarketBundle.serializer(), raw) }
            .onSuccess { apply(it, persist = false) }
            .onFailure { SeldaroLogger.e(TAG, "bootFromCache decode failed: ${it.message}") }
    }

    /** Fetch the server bundle (ETag-gated). Safe to call repeatedly. */
    suspend fun refresh(country: String? = null, language: String? = null) {
        // A blank stored value means no ETag yet; null makes the request go out without
        // If-None-Match.
        val etag = UserDefaults.shared().retrieve(KEY_ETAG).ifBlank { null }
        when (val r = MarketBundleNetwork.shared().fetch(country, language, etag)) {
            is MarketBundleResult.Fresh -> {
                apply(r.bundle, persist = true)
                // Stored after the bundle is applied. If the response has no ETag, the previously
                // stored ETag stays.
                r.etag?.let { UserDefaults.shared().store(KEY_ETAG, it) }
            }
            MarketBundleResult.NotModified -> {
                // Unchanged on the server — keep the persisted bundle.
                SeldaroLogger.d(TAG, "bundle unchanged (304); keeping last-good")
            }
            is MarketBundleResult.Error -> {
                // Keep the persisted last-good.
                SeldaroLogger.d(TAG, "bundle fetch error (${r.reason}); keeping last-good")
            }
        }
    }

    private fun apply(bundle: MarketBundle, persist: Boolean) {
        // The context is updated before strings and language, so collectors see the new market
        // first.
        _context.value = bundle.market
        feedStrings(bundle.market.language, bundle.strings)
        // Switch the UI language to the market's language.
        if (bundle.market.language.isNotBlank()) {
            SeldaroStrings.setLanguage(bundle.market.language)
        }
        if (persist) {
            // A persist failure is only logged; the in-memory context and strings are already
            // updated.
            runCatching {
                UserDefaults.shared().store(KEY_BUNDLE, json.encodeToString(MarketBundle.serializer(), bundle))
            }.onFailure { SeldaroLogger.e(TAG, "persist failed: ${it.message}") }
        }
    }

    private fun feedStrings(language: String, flat: Map<String, String>) {
        // Empty strings or a blank language skip the merge, so the strings already loaded stay in
        // place.
        if (flat.isEmpty() || language.isBlank()) return
        // Merge the server strings into the locale core.
        SeldaroStrings.mergeServerBundle(language, flat)
    }
}
