/*
 * Lifecycle states of a return request, serialized by constant name.
 */
package com.seldaro.core.feature.returns.status

import kotlinx.serialization.Serializable

@Serializable
enum class ReturnStatus {
    REQUESTED,
    APPROVED,
    REJECTED,
    SHIPPED_BACK,
    RECEIVED,
    REFUNDED,
}
