/*
 * Membership event codes as plain strings, each value equal to its constant name, naming what a
 * single event records.
 */
package com.seldaro.core.feature.workforce.model

/** What a membership event records. */
object MembershipEventCode {
    const val SEAT_CREATED = "SEAT_CREATED"
    /**
     * Same string as MembershipStatus.INVITED.
     */
    const val INVITED = "INVITED"
    const val HIRED = "HIRED"
    const val REHIRED = "REHIRED"
    const val ROLE_CHANGED = "ROLE_CHANGED"
    const val STORE_SCOPE_CHANGED = "STORE_SCOPE_CHANGED"
    const val TITLE_CHANGED = "TITLE_CHANGED"
    const val PAY_CHANGED = "PAY_CHANGED"
    const val ENGAGEMENT_TYPE_CHANGED = "ENGAGEMENT_TYPE_CHANGED"
    const val LEAVE_STARTED = "LEAVE_STARTED"
    const val LEAVE_ENDED = "LEAVE_ENDED"
    /**
     * Same string as MembershipStatus.SUSPENDED, so event text and status text can be equal.
     */
    const val SUSPENDED = "SUSPENDED"
    const val REINSTATED = "REINSTATED"
    const val RESIGNED = "RESIGNED"
    const val TERMINATED = "TERMINATED"
    const val SEAT_VACATED = "SEAT_VACATED"
    const val SEAT_RETIRED = "SEAT_RETIRED"
    const val INVITE_REVOKED = "INVITE_REVOKED"
}
