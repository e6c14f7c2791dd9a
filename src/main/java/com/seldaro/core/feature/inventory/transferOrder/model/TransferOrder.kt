/*
 * Serializable record of a stock transfer between two warehouses, in which every field defaults to
 * an empty string except status, which starts as DRAFT.
 */
package com.seldaro.core.feature.inventory.transferOrder.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

@Serializable
data class TransferOrder(
    val businessId: String = "",

    val fromWarehouseId: String = "",
    val toWarehouseId: String = "",

    val transferNumber: String = "",
    val status: String = Companion.STATUS_DRAFT,
    val notes: String = "",

    val shippedAt: String = "",
    val receivedAt: String = "",
    val cancelledAt: String = "",
    val cancelReason: String = "",
) : BaseDataClass() {
    /**
     * Status strings for an order; DRAFT is the one a new record gets by default.
     */
    companion object {
        const val STATUS_DRAFT = "DRAFT"
        const val STATUS_IN_TRANSIT = "IN_TRANSIT"
        const val STATUS_RECEIVED = "RECEIVED"
        const val STATUS_CANCELLED = "CANCELLED"
    }
}
