/*
 * Publishes a find-user response's payload as the repository's current profile.
 */
package com.seldaro.business.feature.employee.viewModel

import com.seldaro.core.feature.employee.network.FindUserResponse

suspend fun EmployeeViewModel.emitUserProfile(response: FindUserResponse) {
    this.repository.emitProfile(response.payload)
}
