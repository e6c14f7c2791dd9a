/*
 * Declares the suspendable network operations for creating, fetching, updating and deleting tasks
 * and for editing their subtasks. Each call reports its outcome through an onResult callback with
 * a nullable response rather than returning it. Retrieve yields a list response, and every other
 * call yields a single TaskResponse.
 */
package com.seldaro.communication.task.network

import com.seldaro.core.feature.task.network.AddSubtaskRequest
import com.seldaro.core.feature.task.network.CreateTaskRequest
import com.seldaro.core.feature.task.network.DeleteSubtaskRequest
import com.seldaro.core.feature.task.network.RetrieveTaskRequest
import com.seldaro.core.feature.task.network.TaskListResponse
import com.seldaro.core.feature.task.network.TaskResponse
import com.seldaro.core.feature.task.network.UpdateSubtaskRequest
import com.seldaro.core.feature.task.network.UpdateTaskRequest

interface ITaskNetwork {
    suspend fun create(request: CreateTaskRequest?, onResult: (TaskResponse?) -> Unit)
    suspend fun retrieve(request: RetrieveTaskRequest?, onResult: (TaskListResponse?) -> Unit)
    suspend fun update(request: UpdateTaskRequest?, onResult: (TaskResponse?) -> Unit)
    /**
     * Unlike the other operations, delete takes a non-null id string instead of a nullable request
     * object.
     */
    suspend fun delete(id: String, onResult: (TaskResponse?) -> Unit)
    suspend fun addSubtask(request: AddSubtaskRequest?, onResult: (TaskResponse?) -> Unit)
    suspend fun updateSubtask(request: UpdateSubtaskRequest?, onResult: (TaskResponse?) -> Unit)
    suspend fun deleteSubtask(request: DeleteSubtaskRequest?, onResult: (TaskResponse?) -> Unit)
}
