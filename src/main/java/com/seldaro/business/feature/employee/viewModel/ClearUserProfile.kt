/*
 * Resets the repository's stored profile by emitting null in its place.
 */
package com.seldaro.business.feature.employee.viewModel

suspend fun EmployeeViewModel.clearUserProfile() {
    this.repository.emitProfile(null)
}
