package com.seldaro.core.feature.transaction.model

import kotlinx.serialization.Serializable

/**
 * Transaction type enum; serialized by constant name.
 */
@Serializable
enum class TransactionType {
    SALE,
    PAYMENT,
    REFUND
}
