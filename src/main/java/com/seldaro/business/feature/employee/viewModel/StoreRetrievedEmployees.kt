/*
 * Converts a fetched response's payload into employees, inserts them into the employee table and
 * reloads the view model from storage.
 */
package com.seldaro.business.feature.employee.viewModel

import com.seldaro.core.feature.employee.model.Employee
import com.seldaro.core.feature.employee.model.EmployeeWithUser
import com.seldaro.core.feature.employee.network.FetchEmployeeResponse
import com.seldaro.storage.table.employee.EmployeeDatabaseTable

internal fun EmployeeViewModel.storeRetrievedEmployees(response: FetchEmployeeResponse) {
    val list: List<Employee> = with(EmployeeWithUser) { response.payload.toEmployeeList() }
    EmployeeDatabaseTable().insert(list)
    // The reload runs after the insert, so it reads the rows just written.
    loadFromStorage()
}
