/*
 * Hands a list of employees to the repository's emitAllEmployees as an ArrayList.
 */
package com.seldaro.business.feature.employee.viewModel

import com.seldaro.core.feature.employee.model.Employee

internal suspend fun EmployeeViewModel.emitEmployeesFromRepository(data: List<Employee>) {
    repository.emitAllEmployees(data as ArrayList<Employee>)
}
