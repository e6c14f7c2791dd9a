package com.seldaro.core.feature.accounting.network

import kotlinx.serialization.Serializable

/**
 * Request parameters for generating a quarterly TDS return (Form 26Q unless another return type is given).
 */
@Serializable
data class GenerateTdsReturnRequest(
    val businessId: String,
    val fiscalPeriodId: String,
    val tan: String,
    val quarter: String,
    val financialYear: String,
    val returnType: String = "26Q"
)
