/*
 * Declares the employee role checks, attendance tallies and search filtering that EmployeeHandler
 * implements.
 */
package com.seldaro.business.feature.employee.handler

import com.seldaro.core.feature.employee.model.Employee
import com.seldaro.core.feature.employee.model.EmployeeAttendance

interface IEmployeeHandler {
    fun hasRoleAssigned(employee: Employee): Boolean
    fun hasRole(employee: Employee, jobTypeId: String): Boolean
    fun totalHoursWorked(attendance: List<EmployeeAttendance>): Int
    fun presentDaysCount(attendance: List<EmployeeAttendance>): Int
    fun absentDaysCount(attendance: List<EmployeeAttendance>): Int
    /**
     * Returns null when no record's date contains the given text, which is distinct from false for
     * a matching record that is not marked present.
     */
    fun isPresent(dateString: String, attendance: List<EmployeeAttendance>): Boolean?
    fun filterBySearchQuery(employees: List<Employee>, query: String): List<Employee>
}
