/*
 * Membership status codes as strings matching their names; SUSPENDED and INVITED share text with
 * MembershipEventCode.
 */
package com.seldaro.core.feature.workforce.model

/** Membership status. */
object MembershipStatus {
    const val ACTIVE = "ACTIVE"
    const val ON_LEAVE = "ON_LEAVE"
    const val SUSPENDED = "SUSPENDED"
    const val ENDED = "ENDED"
    const val INVITED = "INVITED"
    const val VACANT = "VACANT"
}
