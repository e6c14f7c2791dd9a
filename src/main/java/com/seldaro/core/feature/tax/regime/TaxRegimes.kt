package com.seldaro.core.feature.tax.regime

/**
 * Registry that resolves a regime code to an engine.
 */
public object TaxRegimes {

    /**
     * On duplicate keys the right-hand alias map wins, so its IN_GST and US_SALES entries repeat
     * the engines' own codes. UNVERIFIED resolves to a regime whose calculate throws.
     */
    private val byCode: Map<String, TaxRegime> = listOf(
        GstRegime,
        VatRegime,
        SalesTaxRegime,
        NoTaxRegime,
        UnverifiedRegime,
    ).associateBy { it.code } + mapOf(
        "IN_GST" to GstRegime,
        "AE_VAT" to VatRegime,
        "GB_VAT" to VatRegime,
        "EU_VAT" to VatRegime,
        "CH_VAT" to VatRegime,
        "NO_VAT" to VatRegime,
        "SA_VAT" to VatRegime,
        "US_SALES" to SalesTaxRegime,
        // Single-rate GST and consumption taxes are computed like VAT
        // (one line, no CGST/SGST split).
        "AU_GST" to VatRegime,
        "NZ_GST" to VatRegime,
        "SG_GST" to VatRegime,
        "CA_GST" to VatRegime,
        "JP_CT"  to VatRegime,
    )

    /** Every code with an explicit registry entry, aliases included. */
    public val knownCodes: Set<String> get() = byCode.keys

    /** Resolve a regime code, or `null` if this engine family has no regime for it. */
    public fun resolveOrNull(code: String?): TaxRegime? {
        // Codes are trimmed but matched case-sensitively, so "in_gst" misses both the map and the
        // suffix rules.
        val c = code?.trim().orEmpty()
        if (c.isEmpty()) return null
        byCode[c]?.let { return it }
        // The suffix rules cover unlisted markets, so DE_VAT gives VatRegime. Exact keys are
        // checked first.
        if (c.endsWith("_VAT") || c == "VAT") return VatRegime
        if (c.endsWith("_SALES") || c == "SALES_TAX") return SalesTaxRegime
        // NONE itself is matched earlier through NoTaxRegime's registered code.
        if (c == "TAX_FREE") return NoTaxRegime  // alias of NONE
        return null
    }

    /** True iff the code resolves to a registered regime. */
    public fun isKnown(code: String?): Boolean = resolveOrNull(code) != null

    /**
     * Resolve the regime for [code], **failing closed**. A null/blank/unknown
     * code throws [UnverifiedTaxRegimeException] instead of computing under some
     * other country's rules.
     */
    public fun require(code: String?): TaxRegime =
        resolveOrNull(code) ?: throw UnverifiedTaxRegimeException(code?.trim().orEmpty())

    /**
     * Total resolver: falls back to [GstRegime] for blank and unknown codes.
     * Prefer [require] so an unresolved code errors instead of producing a
     * wrong number, or [resolveOrNull] to handle the gap.
     */
    @Deprecated(
        message = "Silently returns India's split GST for blank and unknown codes " +
            "— including AU_GST, NZ_GST, SG_GST, CA_GST and JP_CT, which are " +
            "single-rate taxes. Use require() to fail closed, or resolveOrNull() " +
            "to handle the gap.",
        replaceWith = ReplaceWith("TaxRegimes.require(code)"),
    )
    public fun resolve(code: String?): TaxRegime {
        val c = code?.trim().orEmpty()
        // Unlike resolveOrNull, blank, unknown and lowercase codes fall back to GstRegime.
        // UNVERIFIED still maps to UnverifiedRegime and throws later.
        if (c.isEmpty()) return GstRegime
        byCode[c]?.let { return it }
        if (c.endsWith("_VAT") || c == "VAT") return VatRegime
        if (c.endsWith("_SALES") || c == "SALES_TAX") return SalesTaxRegime
        if (c == "NONE" || c == "TAX_FREE") return NoTaxRegime
        return GstRegime
    }
}
