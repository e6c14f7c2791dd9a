/*
 * Defines five transaction states, which kotlinx.serialization encodes by constant name.
 */
package com.seldaro.core.feature.transaction.model

import kotlinx.serialization.Serializable

/**
 * Transaction status enum
 */
@Serializable
enum class TransactionStatus {
    PENDING,
    COMPLETED,
    FAILED,
    CANCELLED,
    PROCESSING
}
