/*
 * Holds the route strings for attendance calls: one base path under /api and a set of action
 * segments, each of which starts with a slash.
 */
package com.seldaro.core.feature.attendance.event

/**
 * Attendance API paths
 */
object AttendanceEvent {
    /**
     * Only this constant has the /api prefix. The others are bare segments, so a full route needs
     * this base in front of them. For example, /api/attendance followed by /check-in gives
     * /api/attendance/check-in.
     */
    const val api = "/api/attendance"

    const val myAttendance = "/my-attendance"
    const val teamAttendance = "/team-attendance"
    const val checkIn = "/check-in"
    const val checkOut = "/check-out"
    const val calendar = "/calendar"
    const val report = "/report"
    const val regularize = "/regularize"
    const val approveRegularization = "/approve-regularization"
    const val bulkMark = "/bulk-mark"
    const val bulkApprove = "/bulk-approve"
    const val create = "/create"
    const val retrieve = "/retrieve"
    const val update = "/update"
    const val delete = "/delete"
    const val stats = "/stats"
    const val dateRange = "/date-range"
    const val export = "/export"
}
