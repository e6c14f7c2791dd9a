package com.seldaro.communication.task.handler

/**
 * Koin binds [TaskHandler] under this type; callers reach the repository through
 * TaskHandler.shared().
 */
interface ITaskHandler
