/*
 * String constants name four shipping config operations, alongside the API path they share, which
 * ends with a slash.
 */
package com.seldaro.core.feature.shipping.event

object ShippingConfigEvent {
    const val RETRIEVE = "RETRIEVE"
    const val CREATE   = "CREATE"
    const val UPDATE   = "UPDATE"
    const val DELETE   = "DELETE"
    const val api      = "/api/shipping/config/"
}
