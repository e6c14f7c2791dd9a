/*
 * Lists the four roles a chat message can carry.
 */
package com.seldaro.ai.model

enum class MessageRole {
    USER, ASSISTANT, TOOL, SYSTEM
}
