/*
 * Defines string constants for step outcomes, matching the values listed for StepResult.status.
 */
package com.seldaro.ai.agent

object StepStatus {
    const val OK = "ok"
    const val FAILED = "failed"
    const val SKIPPED = "skipped"
}
