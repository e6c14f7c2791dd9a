/*
 * Normalizes a raw side code: null or blank becomes MUTUAL, legacy aliases map to current codes,
 * and anything else passes through trimmed and uppercased.
 */
package com.seldaro.core.feature.gathering.model

object GatheringSideCode {
    const val NONE = "NONE"; const val MUTUAL = "MUTUAL"

    /** Legacy aliases → Gathering codes. Unknown → as-is. */
    private val LEGACY_ALIASES = mapOf(
        "BRIDE_SIDE" to "BRIDE", "GROOM_SIDE" to "GROOM", "BOTH" to MUTUAL,
        "COUPLE" to MUTUAL, "BOTH_FAMILIES" to MUTUAL, "SELF" to MUTUAL, "VENDOR" to NONE,
    )

    fun normalize(raw: String?): String {
        val s = raw?.trim()?.uppercase() ?: ""
        // For example, "  " or null yields MUTUAL, and " both " becomes MUTUAL through its alias.
        if (s.isEmpty()) return MUTUAL
        return LEGACY_ALIASES[s] ?: s
    }
}
