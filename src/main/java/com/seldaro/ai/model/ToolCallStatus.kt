/*
 * Six states a ToolCallInfo status can take; declaration order sets each ordinal.
 */
package com.seldaro.ai.model

enum class ToolCallStatus {
    PENDING,
    APPROVED,
    DENIED,
    EXECUTING,
    COMPLETED,
    FAILED,
}
