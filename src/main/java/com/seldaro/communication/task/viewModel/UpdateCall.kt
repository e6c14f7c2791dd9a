/*
 * Forwards any prebuilt task update request straight to network with the caller's callback.
 */
package com.seldaro.communication.task.viewModel

import com.seldaro.core.feature.task.network.TaskResponse
import com.seldaro.core.feature.task.network.UpdateTaskRequest

/** Execute an arbitrary UpdateTaskRequest. */
internal suspend fun TaskViewModel.updateCall(
    request: UpdateTaskRequest,
    function: (TaskResponse?) -> Unit,
) {
    // The request is passed on without any checks or changes.
    network.update(request, function)
}
