package com.seldaro.core.feature.tax.regime

/**
 * Thrown when tax is requested for a market whose regime has not been verified.
 */
public class UnverifiedTaxRegimeException(
    public val regimeCode: String,
) : IllegalStateException(
    "No verified tax regime for this market (code='$regimeCode'). " +
        "Configure a TaxConfig on the business, or verify the market's regime, before taking orders.",
)
