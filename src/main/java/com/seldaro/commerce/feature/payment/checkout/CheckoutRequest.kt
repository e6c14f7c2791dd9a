/*
 * A serializable checkout payload carrying the buyer, store, cart, delivery and payment choices
 * with amount and discounts, from which the payable total is derived.
 */
package com.seldaro.commerce.feature.payment.checkout

import kotlinx.serialization.Serializable

@Serializable
data class CheckoutRequest(
    val userId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val cartId: String = "",
    val addressId: String = "",
    val deliveryType: DeliveryType = DeliveryType.TAKE_AWAY,
    val paymentMethod: PaymentMethodSelection = PaymentMethodSelection.UPI,
    val gateway: String = "",
    val currency: String = "INR",
    val amount: Double = 0.0,
    val instantDiscount: Double = 0.0,
    val couponCode: String = "",
    val couponDiscount: Double = 0.0,
    val notes: Map<String, String> = emptyMap(),
) {
    /**
     * Computed on each read and, having no backing field, not serialized; both discounts come off
     * amount and the result is floored at zero, so 100 − 30 − 80 gives 0, not −10.
     */
    val netAmount: Double
        get() = (amount - instantDiscount - couponDiscount).coerceAtLeast(0.0)

    companion object {
        // Sets only these fields, leaving delivery type TAKE_AWAY, currency INR, discounts zero,
        // and address, coupon and notes empty.
        fun create(
            userId: String,
            businessId: String,
            storeId: String,
            cartId: String,
            amount: Double,
            gateway: String,
            paymentMethod: PaymentMethodSelection = PaymentMethodSelection.UPI,
        ) = CheckoutRequest(
            userId = userId,
            businessId = businessId,
            storeId = storeId,
            cartId = cartId,
            paymentMethod = paymentMethod,
            gateway = gateway,
            amount = amount,
        )
    }
}
