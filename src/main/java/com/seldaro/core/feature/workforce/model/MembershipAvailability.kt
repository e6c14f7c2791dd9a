/*
 * Describes one member's availability window at a store, either a weekly recurring rule or a
 * one-off date. A companion function builds the deterministic document id from its key fields.
 */
package com.seldaro.core.feature.workforce.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

@Serializable
data class MembershipAvailability(
    val membershipId: String = "",
    val businessId: String = "",
    val userId: String = "",
    val storeId: String = "",
    val kind: String = "AVAILABLE",
    val dayOfWeek: String = "",    // recurring day, or blank for one-off
    val onDate: String = "",       // one-off date, or blank for recurring
    val startTime: String = "",
    val endTime: String = "",
    val timeZone: String = "",
    val effectiveFrom: String = "",
    val effectiveThrough: String = "",
    val capacity: Int = 1,
    val note: String = "",
    val isDeleted: Int = 0,
) : BaseDataClass() {

    /**
     * A record counts as recurring whenever dayOfWeek is non-blank, whatever onDate holds.
     */
    val isRecurring: Boolean get() = dayOfWeek.isNotBlank()

    companion object {
        /**
         * Deterministic document `_id`: the segments joined by `|`. Recurring rules set [dayOfWeek];
         * one-off rules pass `dayOfWeek = ""` and keep the calendar day in [onDate].
         */
        fun idFor(
            membershipId: String,
            storeId: String,
            dayOfWeek: String,
            onDate: String,
            startTime: String,
        ): String {
            // Comparing the two blank flags acts as exclusive-or. For example, "MON" with ""
            // passes, while both blank or both set throws IllegalArgumentException.
            require((dayOfWeek.isBlank()) != onDate.isBlank()) {
                "MembershipAvailability._id: set exactly one of 'dayOfWeek' (recurring) or 'onDate' (one-off)"
            }
            // Recurring and one-off rules share the same id position: the weekday when set,
            // otherwise the date.
            val slot = dayOfWeek.ifBlank { onDate }
            val sep = "|"
            // Segments stay in a fixed order of membershipId, storeId, slot and startTime. Each
            // helper also receives the separator.
            return listOf(
                requireWorkforceIdSegment("MembershipAvailability", "membershipId", membershipId, sep),
                optionalWorkforceIdSegment("MembershipAvailability", "storeId", storeId, sep),
                requireWorkforceIdSegment("MembershipAvailability", "slot", slot, sep),
                requireWorkforceIdSegment("MembershipAvailability", "startTime", startTime, sep),
            ).joinToString(sep)
        }
    }
}
