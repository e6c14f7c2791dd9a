package com.seldaro.ui.locale

import com.seldaro.core.feature.localization.model.VocabularyBundle
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.storage.store.UserDefaults
import com.seldaro.ui.locale.network.VocabularyBundleNetwork
import com.seldaro.ui.locale.network.VocabularyBundleResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json

/**
 * The in-memory + persisted current vocabulary bundle, and the one place
 * that keeps [SeldaroStrings]' overrides in lockstep with it.
 *
 * ### Scoping
 *
 * A bundle belongs to one business and one locale. Every cached bundle
 * carries the scope it was fetched under, and a bundle is only reused
 * when its scope still matches. On a scope change the current bundle is
 * invalidated first, then the new one is fetched and applied.
 */
public object VocabularyStore {

    private const val TAG = "VocabularyStore"

    private const val KEY_BUNDLE = "vocabulary.bundle.json"

    private const val KEY_ETAG = "vocabulary.bundle.etag"

    private val json: Json = AppJson.json

    private val _bundle = MutableStateFlow<VocabularyBundle?>(null)

    /** The bundle currently applied, or null when none is available. */
    public val bundle: StateFlow<VocabularyBundle?> = _bundle

    /** Scope signature of the bundle currently applied, or empty when none is. */
    public val scopeSignature: String
        get() = _bundle.value?.scopeSignature.orEmpty()

    /**
     * Applies the cached bundle immediately, without a fetch.
     *
     * Pass [expectedScopeSignature] when the caller knows the scope it is
     * about to restore. A cached bundle for any *other* scope is dropped
     * (together with the cache) rather than shown.
     *
     * Passing null (the default) skips the scope check.
     */
    public fun bootFromCache(expectedScopeSignature: String? = null) {
        val cached = readCache() ?: return
        if (expectedScopeSignature != null && expectedScopeSignature != cached.scopeSignature) {
            SeldaroLogger.d(
                TAG,
                "cached bundle is a different scope (${cached.scopeSignature} != " +
                    "$expectedScopeSignature); dropping",
            )
            // clear() also drops the cached etag, so a later refresh cannot replay an etag that
            // belongs to the dropped bundle.
            clear()
            return
        }
        // The bundle came from the cache, so writing it back would be redundant.
        apply(cached, persist = false)
    }

    /**
     * Fetches the bundle for ([businessId], [locale]) and applies it.
     *
     * When the in-memory bundle is for a *different* scope, it is
     * invalidated before the fetch rather than after. When it is the same
     * scope, the etag is replayed and a 304 is a no-op.
     */
    public suspend fun refresh(businessId: String, locale: String, verifiedOnly: Boolean = false) {
        refreshWith(businessId, locale, verifiedOnly) { b, l, v, etag ->
            VocabularyBundleNetwork.shared().fetch(b, l, v, etag)
        }
    }

    /** [refresh] with the fetch injected. */
    internal suspend fun refreshWith(
        businessId: String,
        locale: String,
        verifiedOnly: Boolean,
        fetch: suspend (String, String, Boolean, String?) -> VocabularyBundleResult,
    ) {
        val current = _bundle.value
        // businessId must match exactly, but locale ignores case, so "en-US" and "en-us" are the
        // same scope.
        val sameScope = current != null && covers(current, businessId, locale)
        if (current != null && !sameScope) {
            SeldaroLogger.d(
                TAG,
                "scope changed to ($businessId, $locale); invalidating before fetch",
            )
            // Invalidating before the fetch means a failed or errored fetch for the new scope
            // leaves no bundle at all, rather than showing the old scope's terms.
            clear()
        }
        // The etag is replayed only for the same scope. After a scope change, clear() has already
        // removed the stored etag, so a 304 can never keep another scope's bundle.
        val etag = if (sameScope) readCachedEtag() else null
        when (val result = fetch(businessId, locale, verifiedOnly, etag)) {
            is VocabularyBundleResult.Fresh -> {
                val incoming = result.bundle
                // After a scope change, clear() has emptied the bundle, so scopeSignature is ""
                // here and any incoming scope is logged.
                if (incoming.scopeSignature != scopeSignature) {
                    SeldaroLogger.d("VocabularyStore", "applying scope ${incoming.scopeSignature}")
                }
                apply(incoming, persist = true)
                // The response etag wins, and the bundle's own etag is the fallback. A blank etag
                // is ignored, so the previously stored one stays.
                storeEtag(result.etag ?: incoming.etag)
            }
            is VocabularyBundleResult.NotModified -> {
                SeldaroLogger.d("VocabularyStore", "vocabulary unchanged (304); keeping last-good")
            }
            is VocabularyBundleResult.Error -> {
                SeldaroLogger.d(
                    "VocabularyStore",
                    "vocabulary fetch error (${result.reason}); keeping last-good",
                )
            }
        }
    }

    /** Drops the bundle, the overrides, the cache, and the etag. */
    public fun clear() {
        _bundle.value = null
        SeldaroStrings.clearVocabulary()
        removeCache()
    }

    /**
     * Clears in-memory state only, leaving the on-disk cache intact.
     * For tests that need to exercise a cold start.
     */
    internal fun forgetInMemoryForTesting() {
        _bundle.value = null
    }

    /** True when [bundle] describes exactly the scope ([businessId], [locale]). */
    private fun covers(bundle: VocabularyBundle, businessId: String, locale: String): Boolean =
        bundle.businessId == businessId &&
            bundle.locale.equals(locale, ignoreCase = true)

    private fun apply(bundle: VocabularyBundle, persist: Boolean) {
        _bundle.value = bundle
        // The flow and SeldaroStrings' overrides change together, so observers never see terms
        // from a different bundle.
        SeldaroStrings.replaceVocabulary(bundle.terms)
        if (persist) writeCache(bundle)
    }

    private fun readCache(): VocabularyBundle? {
        val raw = runCatching { UserDefaults.shared().retrieve(KEY_BUNDLE) }
            .onFailure { SeldaroLogger.d(TAG, "cache read unavailable: ${it.message}") }
            .getOrNull()
            .orEmpty()
        // A missing, unreadable or blank cache entry all mean there is no cached bundle. A decode
        // failure below is treated the same way.
        if (raw.isBlank()) return null
        return runCatching { json.decodeFromString(VocabularyBundle.serializer(), raw) }
            .onFailure { SeldaroLogger.e(TAG, "cache decode failed: ${it.message}") }
            .getOrNull()
    }

    private fun writeCache(bundle: VocabularyBundle) {
        runCatching {
            UserDefaults.shared().store(
                KEY_BUNDLE,
                json.encodeToString(VocabularyBundle.serializer(), bundle),
            )
        }.onFailure { SeldaroLogger.e(TAG, "cache write failed: ${it.message}") }
    }

    /**
     * A stored blank etag counts as no etag, so the fetch is unconditional.
     */
    private fun readCachedEtag(): String? =
        runCatching { UserDefaults.shared().retrieve(KEY_ETAG) }.getOrNull()
            ?.ifBlank { null }

    private fun storeEtag(etag: String) {
        if (etag.isBlank()) return
        runCatching { UserDefaults.shared().store(KEY_ETAG, etag) }
            .onFailure { SeldaroLogger.e(TAG, "etag write failed: ${it.message}") }
    }

    private fun removeCache() {
        runCatching {
            UserDefaults.shared().remove(KEY_BUNDLE)
            UserDefaults.shared().remove(KEY_ETAG)
        }.onFailure { SeldaroLogger.d(TAG, "cache clear unavailable: ${it.message}") }
    }
}
