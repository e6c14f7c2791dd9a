/*
 * Exposes two synchronous setters for the selected and edited employee.
 */
package com.seldaro.business.feature.employee.repository

import com.seldaro.core.feature.employee.model.Employee

interface IEmployeeRepository {
  fun setEditEmployee(employee: Employee)
  fun selectEmployee(employee: Employee)
}
