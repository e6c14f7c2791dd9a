/*
 * Collects path constants for reading store configuration: payment methods, payment gateways and
 * delivery types.
 */
package com.seldaro.core.feature.storeconfig.event

object StoreConfigEvent {
    const val api = "/api/store/config/"

    const val PAYMENT_METHODS_RETRIEVE = "payment-methods/retrieve"
    const val PAYMENT_GATEWAYS_RETRIEVE = "payment-gateways/retrieve"
    const val DELIVERY_TYPES_RETRIEVE = "delivery-types/retrieve"
}
