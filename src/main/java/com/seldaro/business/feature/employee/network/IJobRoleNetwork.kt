/*
 * Declares the job-role network calls, each reporting through a nullable-response callback;
 * retrieveJobRole also accepts a null request.
 */
package com.seldaro.business.feature.employee.network

import com.seldaro.core.feature.employee.network.FetchJobRoleRequest
import com.seldaro.core.feature.employee.network.FetchJobRoleResponse

interface IJobRoleNetwork {
  suspend fun retrieveJobRole(request: FetchJobRoleRequest?, onResult: (FetchJobRoleResponse?) -> Unit)
  suspend fun setup(onResult: (FetchJobRoleResponse?) -> Unit)
}
