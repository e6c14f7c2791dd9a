package com.seldaro.core.feature.stock.model

import kotlinx.serialization.Serializable

/**
 * Reason an inventory line item changed a Product's qty-on-hand.
 *
 * @property direction signed multiplier for the movement — `+1` adds stock
 *   (Received, Customer return, Stocktake), `-1` removes it (Sold,
 *   Returned to supplier, Damaged, Lost).
 * @property isAbsolute when `true`, this line item *sets* qty-on-hand
 *   directly rather than adjusting it, as Stocktake does.
 */
@Serializable
enum class StockMovementReason(val direction: Int, val isAbsolute: Boolean) {
    /** +1 — stock received. */
    RECEIVED(+1, isAbsolute = false),

    /** بيع : -1 — sale. */
    SOLD(-1, isAbsolute = false),

    /** مرتجع : +1 — customer brought a sale back; stock returns. */
    CUSTOMER_RETURN(+1, isAbsolute = false),

    /** نقص : -1 — item returned to the supplier. */
    RETURNED_TO_SUPPLIER(-1, isAbsolute = false),

    /** نقص : -1 — تالف. */
    DAMAGED(-1, isAbsolute = false),

    /** نقص : -1 — ضائع. */
    LOST(-1, isAbsolute = false),

    /** جرد : absolute — sets qty-on-hand to the counted value. */
    STOCKTAKE(+1, isAbsolute = true),
}
