package com.seldaro.core.feature.localization.model

import kotlinx.serialization.Serializable

/**
 * Immutable vocabulary snapshot for one scope. `terms` maps a key to its term; `unverifiedKeys` and
 * `fallbackKeys` list keys that need separate handling by the caller.
 */
@Serializable
public data class VocabularyBundle(
    val locale: String = "en",
    val scopeSignature: String = "",
    val businessId: String = "",
    val businessTypeSlug: String = "",
    val kind: String = "",
    val terms: Map<String, String> = emptyMap(),
    val unverifiedKeys: List<String> = emptyList(),
    val fallbackKeys: List<String> = emptyList(),
    val etag: String = "",
    val generatedAt: String = "",
) {
    /**
     * Only locale and kind are case-normalised, so slug and id must match exactly:
     * signatureOf("EN", "menu", "cafe", "b1") gives "en|MENU|cafe|b1", while slug "Cafe" gives a
     * different signature.
     */
    companion object {
        /** Scope signature: lowercased locale, uppercased kind, business type slug and business id, joined by `|`. */
        fun signatureOf(locale: String, kind: String, businessTypeSlug: String, businessId: String): String =
            "${locale.lowercase()}|${kind.uppercase()}|$businessTypeSlug|$businessId"
    }
}
