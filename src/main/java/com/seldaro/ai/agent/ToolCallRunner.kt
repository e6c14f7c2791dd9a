package com.seldaro.ai.agent

import kotlin.jvm.internal.Ref

/** Executes one approved tool call against the active registry. */
internal class ToolCallRunner(
    private val activeRegistry: Ref.ObjectRef<ToolRegistry>,
    private val outcome: ApprovalOutcome,
) {
    /**
     * Reads the registry when invoked, so a registry swapped into the ref after construction is
     * used.
     */
    suspend operator fun invoke(): String =
        activeRegistry.element.execute(
            outcome.call.function.name,
            outcome.call.function.arguments,
        )
}
