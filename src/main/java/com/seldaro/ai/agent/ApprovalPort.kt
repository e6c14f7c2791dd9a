/*
 * Suspending hook that asks for approval of a prompt; denyWithMessage builds one that denies every
 * request with a fixed reason.
 */
package com.seldaro.ai.agent

fun interface ApprovalPort {

    suspend fun request(prompt: ToolGate.Prompt): ApprovalAnswer

    companion object {

        private const val DEFAULT_DENIAL =
            "This action needs approval, and this surface has no way to ask. " +
                "Enable it in Settings → Agents & Connections."

        fun denyWithMessage(message: String = DEFAULT_DENIAL) =
            ApprovalPort { ApprovalAnswer.Deny(reason = message) }
    }
}
