package com.seldaro.core.feature.accounting.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * GSTR-3B summary return data.
 */
@Serializable
data class Gstr3bReturn(
    val businessId: String = "",
    val fiscalPeriodId: String = "",
    val gstin: String = "",
    val fp: String = "",                                 // filing period
    val outwardSupplies: Gstr3bOutwardSupplies = Gstr3bOutwardSupplies(),
    val inwardSupplies: Gstr3bInwardSupplies = Gstr3bInwardSupplies(),
    val itcEligibility: Gstr3bITCEligibility = Gstr3bITCEligibility(),
    val exemptNilNonGst: Gstr3bExemptNilNonGst = Gstr3bExemptNilNonGst(),
    val interStateSupplies: Gstr3bInterStateSupplies = Gstr3bInterStateSupplies(),
    val status: String = "DRAFT",
    val generatedAt: String = "",
    val filedAt: String? = null,
    val acknowledgmentNumber: String? = null
) : BaseDataClass()
