/*
 * String constants naming a membership's lifecycle status, all of them collected in ALL.
 */
package com.seldaro.core.feature.gathering.model

/** Membership lifecycle status codes. */
object MembershipStatusCode {
    const val ACTIVE = "ACTIVE"
    const val REMOVED = "REMOVED"
    const val SUSPENDED = "SUSPENDED"

    /**
     * Order here is ACTIVE, SUSPENDED, REMOVED, which differs from the declaration order above.
     */
    val ALL: List<String> = listOf(ACTIVE, SUSPENDED, REMOVED)
}
