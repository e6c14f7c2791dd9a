/*
 * Gives access to a TaskHandler and its TaskRepository, both resolved from Koin's root scope.
 */
package com.seldaro.communication.task.handler

import com.seldaro.communication.task.repository.TaskRepository
import org.koin.mp.KoinPlatform

class TaskHandler(): ITaskHandler{
    /**
     * This is resolved when the handler is constructed, so Koin must already provide a
     * TaskRepository by then.
     */
    val repository = KoinPlatform.getKoin().scopeRegistry.rootScope.get<TaskRepository>()
    companion object {
        fun shared(): TaskHandler {
            return KoinPlatform.getKoin().scopeRegistry.rootScope.get<TaskHandler>()
        }
    }
}
