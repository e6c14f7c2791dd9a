package com.seldaro.core.feature.stock.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Ledger row recording one change to a product's quantity on hand, with the
 * balance before and after the change.
 */
@Serializable
data class StockMovement(
    val businessId: String = "",
    val productId: String = "",
    val productName: String = "",
    val storeId: String = "",
    val reason: StockMovementReason = StockMovementReason.RECEIVED,
    /** qty signed by [StockMovementReason.direction]. */
    val delta: Long = 0,
    val balanceAfter: Long = 0,
    val balanceBefore: Long = 0,
    val note: String = "",
    val actorUserId: String = "",
    val actorName: String = "",
) : BaseDataClass()
