/*
 * Serializable payload of four strings: business ID, financial year, TAN and employee PAN.
 */
package com.seldaro.core.feature.accounting.network

import kotlinx.serialization.Serializable

@Serializable
data class GenerateForm16Request(
    val businessId: String,
    val financialYear: String,
    val tan: String,
    val employeePan: String
)
