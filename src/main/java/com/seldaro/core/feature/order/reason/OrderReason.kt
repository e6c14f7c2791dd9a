/*
 * Serializable order reasons, each holding a string value equal to its constant name.
 */
package com.seldaro.core.feature.order.reason

import kotlinx.serialization.Serializable

@Serializable
enum class OrderReason(val value: String) {
    INVENTORY_ISSUE("INVENTORY_ISSUE"),
    DELIVERY_ISSUE("DELIVERY_ISSUE"),
    OTHER("OTHER");
}
