package com.seldaro.core.feature.tax.event

/**
 * **TaxCalculationEvent** – event names for the tax feature.
 */
object TaxCalculationEvent {

    /** Base API path for tax calculator endpoints. */
    const val api = "/api/tax/"

    /** Calculate tax for a given payload. */
    const val CALCULATE = "calculate/"
}
