/*
 * Serializable GSTR-3B request for a business, fiscal period and GSTIN; autoCompute is true unless
 * the caller passes false.
 */
package com.seldaro.core.feature.accounting.network

import kotlinx.serialization.Serializable

@Serializable
data class GenerateGstr3bRequest(val businessId: String, val fiscalPeriodId: String, val gstin: String, val autoCompute: Boolean = true)
