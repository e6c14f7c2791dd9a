/*
 * Replies to an approval prompt: allow, allow and remember a scope, or deny.
 */
package com.seldaro.ai.agent

sealed class ApprovalAnswer {

    data object Allow : ApprovalAnswer()

    data class AllowAndRemember(val scope: GrantScope) : ApprovalAnswer()

    data class Deny(val reason: String) : ApprovalAnswer()
}
