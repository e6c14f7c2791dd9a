package com.seldaro.communication.task.viewModel

import com.seldaro.core.feature.task.model.SeldaroTask
import com.seldaro.core.feature.task.network.TaskResponse
import com.seldaro.core.feature.task.network.UpdateTaskRequest

/** Send the toggled subtasks of the task, falling back to base when task is null. */
internal suspend fun TaskViewModel.toggleSubtaskCall(
    base: SeldaroTask,
    taskId: String,
    toggle: (SeldaroTask) -> SeldaroTask,
    task: SeldaroTask?,
): TaskResponse? {
    // A non-null task takes priority over base, so the toggle runs on that copy when one exists.
    val source = task ?: base
    // The whole toggled subtask list goes out as a task update, not as a single-subtask request.
    return call { function ->
        network.update(UpdateTaskRequest(taskId, subtasks = toggle(source).subtasks), function)
    }
}
