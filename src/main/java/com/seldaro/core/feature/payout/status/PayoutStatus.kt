/*
 * Four payout states, serialized by name, so renaming a constant changes its encoded form.
 */
package com.seldaro.core.feature.payout.status

import kotlinx.serialization.Serializable

/**
 * Payout status lifecycle
 */
@Serializable
enum class PayoutStatus {
    PENDING,
    PROCESSING,
    COMPLETED,
    FAILED
}
