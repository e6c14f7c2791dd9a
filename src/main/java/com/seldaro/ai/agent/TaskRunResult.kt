/*
 * Bundles a task run's final text with a nullable session id.
 */
package com.seldaro.ai.agent

data class TaskRunResult(val finalText: String, val sessionId: String?)
