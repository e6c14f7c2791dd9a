package com.seldaro.core.feature.gathering.model

/**
 * Vocabulary for gathering roles.
 *
 * Rules:
 *  - [ALL] is ordered most → least privileged.
 *  - Ranks are explicit numbers; compare roles through [rankOf].
 */
object GatheringRoleCode {
    /**
     * Codes must stay uppercase, since rankOf and canonical uppercase input before matching.
     */
    const val OWNER = "OWNER"
    const val ADMIN = "ADMIN"
    const val MANAGER = "MANAGER"
    const val CONTRIBUTOR = "CONTRIBUTOR"
    const val PARTICIPANT = "PARTICIPANT"
    const val VIEWER = "VIEWER"

    /** Every valid role code, most → least privileged. */
    val ALL: List<String> = listOf(OWNER, ADMIN, MANAGER, CONTRIBUTOR, PARTICIPANT, VIEWER)

    private const val RANK_OWNER = 50
    private const val RANK_ADMIN = 40
    private const val RANK_MANAGER = 30
    private const val RANK_CONTRIBUTOR = 20
    private const val RANK_PARTICIPANT = 10
    private const val RANK_VIEWER = 0

    const val UNKNOWN_RANK = -1

    /** Numeric privilege rank. Unknown / blank codes rank [UNKNOWN_RANK] (= -1). */
    fun rankOf(code: String): Int = when (code.trim().uppercase()) {
        OWNER -> RANK_OWNER
        ADMIN -> RANK_ADMIN
        MANAGER -> RANK_MANAGER
        CONTRIBUTOR -> RANK_CONTRIBUTOR
        PARTICIPANT -> RANK_PARTICIPANT
        VIEWER -> RANK_VIEWER
        else -> UNKNOWN_RANK
    }

    /** True when [code] is at least as privileged as [floor]. Unknown codes satisfy nothing. */
    fun satisfies(code: String, floor: String): Boolean {
        val have = rankOf(code)
        val need = rankOf(floor)
        // Both unknown checks matter: otherwise a blank floor ranks -1, so even VIEWER (0) would
        // pass, and two unknown codes would pass as -1 >= -1.
        return have != UNKNOWN_RANK && need != UNKNOWN_RANK && have >= need
    }

    /** The canonical code for [code], or null if it is not a recognised role. */
    fun canonical(code: String): String? {
        // Trimming and uppercasing first turns " admin " into "ADMIN". Blank input gives null.
        val normalised = code.trim().uppercase()
        return normalised.takeIf { it in ALL }
    }
}
