/*
 * Hands a list of job roles to the repository's emitAllJobRoles as an ArrayList.
 */
package com.seldaro.business.feature.employee.viewModel

import com.seldaro.core.feature.employee.model.JobRole

internal suspend fun EmployeeViewModel.emitJobRolesFromRepository(data: List<JobRole>) {
    repository.emitAllJobRoles(data as ArrayList<JobRole>)
}
