/*
 * Turns a loosely typed map of Double statistics into named fields, with day counts as Int and
 * hours and percentage as Double, and keeps the source map unchanged in raw.
 */
package com.seldaro.business.feature.attendance.viewModel

// ─── Typed Stats Model ───────────────────────────────────────────────────────

data class TypedAttendanceStats(
    val presentDays: Int,
    val absentDays: Int,
    val lateDays: Int,
    val halfDays: Int,
    val leaveDays: Int,
    val totalDays: Int,
    val totalHours: Double,
    val attendancePercentage: Double,
    val raw: Map<String, Double>
) {
    companion object {
        /**
         * toInt truncates, so 4.9 present days becomes 4; leave days use onLeaveDays only when
         * leaveDays is missing, and any other missing key gives zero.
         */
        fun fromMap(map: Map<String, Double>) = TypedAttendanceStats(
            presentDays          = map["presentDays"]?.toInt()          ?: 0,
            absentDays           = map["absentDays"]?.toInt()           ?: 0,
            lateDays             = map["lateDays"]?.toInt()             ?: 0,
            halfDays             = map["halfDays"]?.toInt()             ?: 0,
            leaveDays            = (map["leaveDays"] ?: map["onLeaveDays"])?.toInt() ?: 0,
            totalDays            = map["totalDays"]?.toInt()            ?: 0,
            totalHours           = map["totalHours"]                   ?: 0.0,
            attendancePercentage = map["attendancePercentage"]         ?: 0.0,
            raw                  = map
        )
    }
}
