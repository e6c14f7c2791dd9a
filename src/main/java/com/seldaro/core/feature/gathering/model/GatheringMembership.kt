package com.seldaro.core.feature.gathering.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Per-user membership row in a Gathering.
 *
 * The composite id for a `(gathering, user)` pair is built by `idFor(...)`.
 */
@Serializable
data class GatheringMembership(

    // ==================== Location ====================
    val gatheringId: String = "",
    val userId: String = "",

    // ==================== Role ====================
    val role: String = "PARTICIPANT",

    // ==================== Role Metadata ====================
    val persona: String? = null,
    val side: String = "MUTUAL",

    // ==================== Lifecycle ====================
    val status: String = "ACTIVE",

    val isPrimary: Int = 0,

    // ==================== Capabilities ====================
    val capabilitiesDenied: List<String> = emptyList(),

    // ==================== Scoping ====================
    val scopeEventIds: List<String> = emptyList(),

    // ==================== Provenance ====================
    val attendeeId: String = "",
    val invitedByUserId: String = "",
    val invitationId: String = "",

    // ==================== Source ====================
    val source: String = "",

    // ==================== Timestamps ====================
    val addedAt: Long = 0L,
    val removedAt: Long = 0L,
    val removedByUserId: String = "",

    val isDeleted: Int = 0

) : BaseDataClass() {

    companion object {

        private const val SEPARATOR: Char = ':'

        /**
         * Builds the composite id `gatheringId:userId`. Neither part may be blank
         * or contain the separator.
         */
        fun idFor(gatheringId: String, userId: String): String {
            // Each failed check throws IllegalArgumentException. The blank checks stop a
            // default-constructed row, whose ids are empty, from producing the id ":".
            require(gatheringId.isNotBlank()) { "gatheringId must not be blank" }
            require(userId.isNotBlank()) { "userId must not be blank" }
            // Rejecting the separator keeps ids unambiguous, since ("a:b", "c") and ("a", "b:c")
            // would both produce "a:b:c".
            require(!gatheringId.contains(SEPARATOR)) { "gatheringId must not contain '$SEPARATOR'" }
            require(!userId.contains(SEPARATOR)) { "userId must not contain '$SEPARATOR'" }
            // Each gathering and user pair maps to exactly one id, for example ("g1", "u2") gives
            // "g1:u2".
            return "$gatheringId$SEPARATOR$userId"
        }
    }
}
