package com.seldaro.business.feature.employee.viewModel

import com.seldaro.core.feature.employee.model.EmployeeWithUser

/**
 * Unlike addEmployee, this puts the employee at the end, not the front.
 */
suspend fun EmployeeViewModel.addToAllEmployees(payload: EmployeeWithUser) {
    val storageEmployee = ArrayList(this.repository.allEmployee.value)
    // Append the newly created employee to a copy of the current list
    storageEmployee.add(payload.employee)
    this.repository.emitAllEmployees(storageEmployee)
}
