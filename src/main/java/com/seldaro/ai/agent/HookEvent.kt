/*
 * Lists the events a hook can bind to; blocksOnNonZero is true only for PreToolUse and
 * UserMessageSubmit.
 */
package com.seldaro.ai.agent

import kotlinx.serialization.Serializable

@Serializable
enum class HookEvent(val blocksOnNonZero: Boolean) {
    PreToolUse(blocksOnNonZero = true),
    PostToolUse(blocksOnNonZero = false),
    UserMessageSubmit(blocksOnNonZero = true),
    SessionStart(blocksOnNonZero = false),
    SessionEnd(blocksOnNonZero = false),
}
