/*
 * Defines the four status strings a role invitation can take, and collects them in one list.
 */
package com.seldaro.core.feature.gathering.model

/**
 * Status string for a role invitation.
 */
object RoleInvitationStatus {
    const val PENDING: String = "PENDING"
    const val ACCEPTED: String = "ACCEPTED"
    const val REVOKED: String = "REVOKED"
    const val EXPIRED: String = "EXPIRED"

    /**
     * Keeps the declaration order PENDING, ACCEPTED, REVOKED, EXPIRED.
     */
    val ALL: List<String> = listOf(PENDING, ACCEPTED, REVOKED, EXPIRED)
}
