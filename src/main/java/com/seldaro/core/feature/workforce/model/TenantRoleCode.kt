package com.seldaro.core.feature.workforce.model

/**
 * The tenant's coarse **administrative** role codes, used for authorization.
 *
 * Each role has a natural rank, so a route is gated as a **minimum administrative power** rather than by enumerating
 * codes: "≥ manager", "≥ admin". Order:
 *   OWNER(40) > ADMIN(30) > MANAGER(20) > STAFF(10) > MEMBER(0)
 */
object TenantRoleCode {
    const val OWNER = "OWNER"
    const val ADMIN = "ADMIN"
    const val MANAGER = "MANAGER"
    const val STAFF = "STAFF"
    const val MEMBER = "MEMBER"

    /**
     * satisfies compares only the order of these ranks, not the gaps.
     */
    private const val RANK_OWNER = 40
    private const val RANK_ADMIN = 30
    private const val RANK_MANAGER = 20
    private const val RANK_STAFF = 10
    private const val RANK_MEMBER = 0

    /** Returned by [rankOf] for an unknown code — lower than any real rank, so it never satisfies a floor. */
    const val UNKNOWN_RANK = -1

    /** Administrative power rank for [code]; [UNKNOWN_RANK] if it isn't a recognised code. */
    fun rankOf(code: String): Int = when (code.trim().uppercase()) {
        // Input is trimmed and upper-cased first, so " manager" and "Manager" both rank 20.
        OWNER -> RANK_OWNER
        ADMIN -> RANK_ADMIN
        MANAGER -> RANK_MANAGER
        STAFF -> RANK_STAFF
        MEMBER -> RANK_MEMBER
        else -> UNKNOWN_RANK
    }

    /**
     * True when [code]'s administrative power is at least [floor] — i.e. a holder of [code] may do anything gated
     * at [floor]. `satisfies(MANAGER, STAFF)` is true; `satisfies(MEMBER, STAFF)` is false. Unknown codes never
     * satisfy and are never satisfied.
     */
    fun satisfies(code: String, floor: String): Boolean {
        val actual = rankOf(code)
        val required = rankOf(floor)
        // Both unknown checks are needed: an unknown code and an unknown floor both rank -1, and
        // -1 >= -1 would pass. A mistyped floor therefore denies everyone.
        return actual != UNKNOWN_RANK && required != UNKNOWN_RANK && actual >= required
    }
}
