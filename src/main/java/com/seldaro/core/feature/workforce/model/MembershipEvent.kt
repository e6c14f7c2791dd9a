package com.seldaro.core.feature.workforce.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Membership ledger row.
 *
 * Every row carries an [eventCode] naming what changed; [changedField], [previousValue], and
 * [newValue] describe the change. [recordedByUserId] is audit actor metadata.
 */
@Serializable
data class MembershipEvent(
    val membershipId: String = "",
    val businessId: String = "",
    val businessName: String = "",
    val userId: String = "",
    val eventCode: String = "",
    /** Date the event becomes effective. */
    val effectiveOn: String = "",
    /** Time the event was recorded. */
    val recordedAt: String = "",
    /** Field this event changed. */
    val changedField: String = "",
    val previousValue: String = "",
    val newValue: String = "",
    val reasonCode: String = "",
    val note: String = "",
    /** User that recorded this row (audit metadata). */
    val recordedByUserId: String = "",
    /** Id of the event this event corrects; empty otherwise. */
    val correctsEventId: String = "",
    val isDeleted: Int = 0
) : BaseDataClass() {
    companion object {
        /**
         * Derives the event id from the membership, event-intent, effective and recorded-time
         * segments, each validated and joined with "|".
         */
        fun idFor(membershipId: String, eventCode: String, effectiveOn: String, recordedAt: String): String {
            // The "|" passed to each check must match the join separator, so change them together.
            // Segment order is part of the id, so reordering changes every derived id. Including
            // recordedAt lets two events with the same code and effective date get distinct ids.
            // For example, segments "m1", "JOIN", "e1", "r1" give "m1|JOIN|e1|r1".
            return listOf(
                requireWorkforceIdSegment("MembershipEvent", "membershipId", membershipId, "|"),
                requireWorkforceIdSegment("MembershipEvent", "eventCode", eventCode, "|"),
                requireWorkforceIdSegment("MembershipEvent", "effectiveOn", effectiveOn, "|"),
                requireWorkforceIdSegment("MembershipEvent", "recordedAt", recordedAt, "|")
            ).joinToString("|")
        }
    }
}
