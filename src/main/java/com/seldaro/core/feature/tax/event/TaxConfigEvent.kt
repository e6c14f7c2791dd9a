package com.seldaro.core.feature.tax.event

/**
 * **TaxConfigEvent** – event names for the tax-configuration feature.
 */
object TaxConfigEvent {

    /** Base API path for tax-configuration endpoints. */
    const val api = "/api/tax/config/"

    /**
     * Operation names, unlike CALCULATE, carry no path suffix or slash.
     */
    const val RETRIEVE = "RETRIEVE"
    const val CREATE = "CREATE"
    const val UPDATE = "UPDATE"
    const val DELETE = "DELETE"
}
