package com.seldaro.core.feature.accounting.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/** Form 27EQ — quarterly TCS return. */
@Serializable
data class TcsReturn27EQ(
    val businessId: String = "",
    val fiscalPeriodId: String = "",
    val tan: String = "",
    val quarter: String = "",
    val financialYear: String = "",
    val collections: List<TcsCollection> = emptyList(),
    val status: String = "DRAFT",
    val generatedAt: String = "",
    val filedAt: String? = null,
) : BaseDataClass()
