/*
 * Constant path strings for inventory velocity calls: a slash-ended api prefix and separate action
 * segments.
 */
package com.seldaro.core.feature.inventory.velocity.event

internal class InventoryVelocityEvent private constructor() {
    companion object {
        const val api = "/api/inventory/velocity/"
        const val calculate = "calculate"
        const val report = "report"
        const val retrieve = "report"
    }
}
