/*
 * Read-only view of the task store: observable task list, current selection and search query, plus
 * reset.
 */
package com.seldaro.communication.task.repository

import com.seldaro.core.feature.task.model.SeldaroTask

import kotlinx.coroutines.flow.StateFlow

interface ITaskRepository {
    val allTasks: StateFlow<ArrayList<SeldaroTask>>
    val selectedTask: StateFlow<SeldaroTask?>
    val searchQuery: StateFlow<String>

    fun reset()
}
