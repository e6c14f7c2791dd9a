/*
 * Declares suspending job create, update, retrieve and delete calls that deliver results to an
 * onResult callback rather than returning them. Update reports its result with the same response
 * type as create.
 */
package com.seldaro.communication.job.network

import com.seldaro.core.feature.job.network.CreateJobRequest
import com.seldaro.core.feature.job.network.CreateJobResponse
import com.seldaro.core.feature.job.network.RetrieveJobRequest
import com.seldaro.core.feature.job.network.RetrieveJobResponse
import com.seldaro.core.feature.job.network.UpdateJobRequest

interface IJobNetwork {
    /**
     * Every callback takes a nullable response, so callers must handle a null result.
     */
    suspend fun create(request: CreateJobRequest, onResult: (CreateJobResponse?) -> Unit)
    suspend fun update(request: UpdateJobRequest, onResult: (CreateJobResponse?) -> Unit)
    suspend fun retrieve(request: RetrieveJobRequest, onResult: (RetrieveJobResponse?) -> Unit)
    suspend fun delete(request: DeleteJobRequest, onResult: (DeleteJobResponse?) -> Unit)
}
