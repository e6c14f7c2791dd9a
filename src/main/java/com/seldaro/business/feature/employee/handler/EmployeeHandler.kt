/*
 * Answers role and attendance questions about employees and narrows employee lists by search text,
 * computing each result only from the arguments passed in. Attendance tallies treat isPresent
 * equal to 1 as present, and absent days are whatever remains of the list size, so any other value
 * counts as absent.
 */
package com.seldaro.business.feature.employee.handler

import com.seldaro.business.feature.employee.repository.IEmployeeRepository
import com.seldaro.business.feature.employee.viewModel.EmployeeViewModel
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.employee.model.Employee
import com.seldaro.core.feature.employee.model.EmployeeAttendance
import com.seldaro.core.handler.DomainHandler

class EmployeeHandler : DomainHandler<EmployeeViewModel>(), IEmployeeHandler {

    companion object {
        /**
         * Resolves the handler through SeldaroKoin instead of constructing one, so callers get
         * whatever instance that container is set up to supply.
         */
        fun shared(): EmployeeHandler = SeldaroKoin.get<EmployeeHandler>()
    }

    var onCreateNewAttendance: ((EmployeeAttendance) -> Unit)? = null

    val repository: IEmployeeRepository = SeldaroKoin.get()

    // ── Job-Role Queries ───────────────────────────────────────────────────────

    override fun hasRoleAssigned(employee: Employee): Boolean =
        employee.jobTypeId.isNotBlank()

    /**
     * Exact string comparison, so ids differing only in case or spacing count as different roles.
     */
    override fun hasRole(employee: Employee, jobTypeId: String): Boolean =
        employee.jobTypeId == jobTypeId

    // ── Attendance Analytics ───────────────────────────────────────────────────

    override fun totalHoursWorked(attendance: List<EmployeeAttendance>): Int =
        attendance.sumOf { it.hours }

    override fun presentDaysCount(attendance: List<EmployeeAttendance>): Int =
        attendance.count { it.isPresent == 1 }

    /**
     * Example: five records with three flagged 1 give 5 - 3 = 2 absent days, and an empty list
     * gives 0.
     */
    override fun absentDaysCount(attendance: List<EmployeeAttendance>): Int =
        attendance.size - presentDaysCount(attendance)

    /**
     * Returns true / false / null (no record) for the first record whose date
     * contains [dateString].
     */
    override fun isPresent(dateString: String, attendance: List<EmployeeAttendance>): Boolean? =
        attendance.firstOrNull { it.attendanceDate.contains(dateString) }?.let { it.isPresent == 1 }

    // ── Search & Filter ────────────────────────────────────────────────────────

    override fun filterBySearchQuery(employees: List<Employee>, query: String): List<Employee> {
        // A blank or all-spaces query returns the input list unfiltered.
        if (query.isBlank()) return employees
        val lower = query.lowercase()
        // Substring match, case-insensitive, on job type name or employee code only; for example,
        // "dev" matches a job type named "Developer".
        return employees.filter { emp ->
            emp.jobTypeName.lowercase().contains(lower) ||
            emp.employeeCode.lowercase().contains(lower)
        }
    }
}
