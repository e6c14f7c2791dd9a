/*
 * Checks that marking attendance from shifts sends, in one bulk request, only the employees whose
 * shift works on the given date's weekday, and that a date not in year-month-day form fails. The
 * fake backend serves two shifts, one for days 1 to 5 and one for days 6 and 7, and
 * BusinessTestServer keeps the bulk-mark body for inspection.
 */
package com.seldaro.business.feature.attendance

import com.seldaro.business.BusinessTestServer
import com.seldaro.business.feature.attendance.handler.AttendanceHandler
import com.seldaro.business.feature.employee.repository.EmployeeRepository
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.employee.model.Employee
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AttendanceHandlerTest {

    @Test
    fun shiftStaffWorkingThatWeekdayAreMarkedInOneBulkRequest() = BusinessTestServer { path, _ ->
        when (path) {
            "/api/shift/retrieve" -> """{"status":"SUCCESS","payload":[
                {"_id":"week","businessId":"b1","workingDays":"1,2,3,4,5"},
                {"_id":"weekend","businessId":"b1","workingDays":"6,7"}]}"""
            "/api/attendance/bulk-mark" -> """{"status":"SUCCESS","payload":{"attendances":[{"userId":"u1"}]}}"""
            else -> null
        }
    }.use { server ->
        val employees = SeldaroKoin.get<EmployeeRepository>()
        runBlocking {
            // Seeds the employee repository directly: u1 is on the weekday shift and u2 on the
            // weekend one.
            employees.emitAllEmployees(arrayListOf(
                Employee(employeeUserId = "u1", shiftId = "week"),
                Employee(employeeUserId = "u2", shiftId = "weekend"),
            ))
            // Wednesday is day 3, inside "1,2,3,4,5" and outside "6,7", so only u1 matches and the
            // marked count is 1.
            val handler = AttendanceHandler.shared()
            // 2026-12-16 is a Wednesday.
            assertEquals(1, handler.markAttendanceFromShift("b1", "2026-12-16").getOrThrow())
            val sent = server.bodies["/api/attendance/bulk-mark"]!!
            // The body must name u1, leave out u2 and contain "owner", the id BusinessTestServer
            // signs in as.
            assertTrue(sent.contains("\"u1\"") && !sent.contains("\"u2\"") && sent.contains("\"owner\""))

            // A day-first date is expected to come back as a failed Result.
            assertTrue(handler.markAttendanceFromShift("b1", "16/12/2026").isFailure)
        }
    }
}
