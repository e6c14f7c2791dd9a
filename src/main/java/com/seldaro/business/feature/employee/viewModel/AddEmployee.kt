/*
 * Sends a create-employee request and, when the response carries a non-empty employee id,
 * publishes the new employee to the repository and local database, then reports success to the
 * caller. The response handler stops loading first, and launches the updates on the view model's
 * scope.
 */
package com.seldaro.business.feature.employee.viewModel

import com.seldaro.business.feature.employee.network.EmployeeNetwork
import com.seldaro.core.feature.employee.model.Employee
import com.seldaro.core.feature.employee.network.CreateEmployeeRequest
import com.seldaro.core.feature.employee.network.CreateEmployeeResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.table.employee.EmployeeDatabaseTable
import kotlinx.coroutines.launch

suspend fun EmployeeViewModel.addEmployee(request: CreateEmployeeRequest, callBack: (Boolean) -> Unit) {
    val network = EmployeeNetwork.shared()
    network.createEmployee(request) { response ->
        handleCreateEmployeeResponse(this, callBack, response)
    }
}

private fun handleCreateEmployeeResponse(
    model: EmployeeViewModel,
    callBack: (Boolean) -> Unit,
    response: CreateEmployeeResponse?
) {
    model.stopLoading()
    val employeeWithUser = response?.payload
    // Needs both a payload and a non-null, non-empty employee id; anything else is logged and
    // reported as false.
    if (employeeWithUser != null && !employeeWithUser.employee?.id.isNullOrEmpty()) {
        val employee = employeeWithUser.toEmployee()
        model.scope.launch {
            model.repository.emitNewEmployee(employee)

            // Put the new employee at the top of the current list
            val employeeFromStorage = model.repository.allEmployee.value.toMutableList() as ArrayList<Employee>
            employeeFromStorage.add(0, employee)
            model.repository.emitAllEmployees(employeeFromStorage)

            EmployeeDatabaseTable().insert(listOf(employee))
        }
        // Runs right after launch, so the caller gets true before the repository and database
        // updates finish.
        callBack(true)
    } else {
        val employeeResponse = "addEmployee: null or empty employee id in response"
        SeldaroLogger.e("EmployeeViewModel", employeeResponse)
        callBack(false)
    }
}
