/*
 * Sends an employee update over the network; when the response payload holds a non-empty employee
 * id, the converted employee is pushed to the repository, swapped into the cached list by id and
 * inserted into the local table. The callback gets true only then, and a null response, null
 * payload or empty id gives false.
 */
package com.seldaro.business.feature.employee.viewModel

import com.seldaro.business.feature.employee.network.EmployeeNetwork
import com.seldaro.core.feature.employee.network.UpdateEmployeeRequest
import com.seldaro.storage.table.employee.EmployeeDatabaseTable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun EmployeeViewModel.updateEmployeeOnNetwork(
    scope: CoroutineScope,
    request: UpdateEmployeeRequest,
    callBack: (Boolean) -> Unit
) {
    EmployeeNetwork.shared().updateEmployee(request) { response ->
        stopLoading()
        response?.payload?.let {
            if (it.employee.id.isNotEmpty()) {
                val employee = it.toEmployee()
                this.scope.launch {
                    repository.emitEmployee(employee)
                    // Replace the updated employee in the cached list
                    repository.emitAllEmployees(
                        repository.allEmployee
                            .value
                            .mapTo(ArrayList()) { currentEmployee ->
                                if (currentEmployee.id == employee.id) {
                                    employee
                                } else {
                                    currentEmployee
                                }
                            }
                    )
                    EmployeeDatabaseTable().insert(listOf(employee))
                }
                // Fires immediately, before the launched repository and database writes finish.
                callBack(true)
            } else {
                callBack(false)
            }
        } ?: callBack(false)
    }
}
