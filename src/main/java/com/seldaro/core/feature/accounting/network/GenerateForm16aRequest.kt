/*
 * A serializable data class holding five required string fields, none with a default, so every
 * field must be supplied.
 */
package com.seldaro.core.feature.accounting.network

import kotlinx.serialization.Serializable

@Serializable
data class GenerateForm16aRequest(
    val businessId: String,
    val financialYear: String,
    val tan: String,
    val deducteePan: String,
    val section: String
)
