/*
 * Five serializable pre-order states, listed from PENDING to CANCELLED.
 */
package com.seldaro.core.feature.preorder.model

import kotlinx.serialization.Serializable

@Serializable
enum class PreOrderStatus {
    PENDING,
    CONFIRMED,
    AVAILABLE,
    FULFILLED,
    CANCELLED
}
