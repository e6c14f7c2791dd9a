package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.Estimate
import com.seldaro.ai.training.FitVerdict

/**
 * A fit estimate paired with its verdict.
 */
data class FitBadge(val estimate: Estimate, val verdict: FitVerdict) {

    /** The **estimated** footprint, labelled as such. */
    val label: String
        get() {
            // Every verdict shows the same estimate; UNKNOWN only drops the verdict word.
            val gib = WizardFormat.gib(estimate.peakBytes)
            return when (verdict) {
                FitVerdict.FITS -> "fits · ~$gib est."
                FitVerdict.TIGHT -> "tight · ~$gib est."
                FitVerdict.DOES_NOT_FIT -> "does not fit · ~$gib est."
                FitVerdict.UNKNOWN -> "~$gib est."
            }
        }
}
