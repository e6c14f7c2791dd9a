package com.seldaro.ui.locale.network

import com.seldaro.core.feature.localization.model.VocabularyBundle

/** Outcome of a single bundle fetch attempt. */
sealed interface VocabularyBundleResult {
    /** 2xx — freshly fetched [bundle] together with the response's [etag]. */
    data class Fresh(val bundle: VocabularyBundle, val etag: String?) : VocabularyBundleResult
    /** 304 — server's ETag matches the one we sent. Treat as no-op. */
    data object NotModified : VocabularyBundleResult
    /** Request failure, non-success status, or empty or malformed body. */
    data class Error(val reason: String) : VocabularyBundleResult
}
