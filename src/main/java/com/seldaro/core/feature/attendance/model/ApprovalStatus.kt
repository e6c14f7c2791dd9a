/*
 * Serializable approval states. Kotlinx encodes each one by its constant name, so renaming a
 * constant changes the serialized text.
 */
package com.seldaro.core.feature.attendance.model

import kotlinx.serialization.Serializable

@Serializable
enum class ApprovalStatus { 
    PENDING, APPROVED, REJECTED, AUTO_APPROVED 
}
