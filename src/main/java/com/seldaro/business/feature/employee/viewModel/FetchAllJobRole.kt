package com.seldaro.business.feature.employee.viewModel

import com.seldaro.business.feature.employee.network.JobRoleNetwork
import com.seldaro.core.feature.employee.network.FetchJobRoleRequest
import com.seldaro.core.feature.employee.network.FetchJobRoleResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.table.job_role.JobRoleDatabaseTable
import kotlinx.coroutines.launch

/**
 * Fetches the full list of job roles from the network and persists them in local storage.
 *
 * @param request Parameters used to query job roles from the server.
 */
suspend fun EmployeeViewModel.fetchAllJobRole(request: FetchJobRoleRequest) {
    val network = JobRoleNetwork.shared()
    network.retrieveJobRole(request) { response ->
        handleFetchAllJobRoleResponse(this, response)
    }
}

/**
 * Stops loading and, when job roles were returned, caches them in local storage and reloads them
 * from there; otherwise logs an error.
 *
 * @param viewModel Owning ViewModel for orchestration and logging.
 * @param response Response wrapper containing job role information.
 */
private fun handleFetchAllJobRoleResponse(viewModel: EmployeeViewModel, response: FetchJobRoleResponse?) {
    // Loading stops on every path, including a null or empty response.
    viewModel.stopLoading()
    val payload = response?.payload
    // An empty list counts as a failure, so stored job roles stay untouched.
    if (response != null && payload != null && payload.isNotEmpty()) {
        viewModel.scope.launch {
            val table = JobRoleDatabaseTable()
            table.insert(response.payload) {}
            // Reloading after the insert means shown roles come from the database, not straight
            // from the response.
            viewModel.jobRoleFromStorage()
        }
    } else {
        SeldaroLogger.e("EmployeeViewModel", "fetchAllJobRole: null or empty job role list in response")
    }
}
