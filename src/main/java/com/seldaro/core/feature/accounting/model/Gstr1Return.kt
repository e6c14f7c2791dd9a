/*
 * Serializable record of one business's return for a fiscal period, holding its sections and a
 * status that starts as DRAFT.
 */
package com.seldaro.core.feature.accounting.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so kotlinx decoding accepts missing keys, and filedAt and
 * acknowledgmentNumber start as null.
 */
@Serializable
data class Gstr1Return(
    val businessId: String = "",
    val fiscalPeriodId: String = "",
    val gstin: String = "",
    val fp: String = "",
    val sections: Gstr1Sections = Gstr1Sections(),
    val status: String = "DRAFT",
    val generatedAt: String = "",
    val filedAt: String? = null,
    val acknowledgmentNumber: String? = null
) : BaseDataClass()
