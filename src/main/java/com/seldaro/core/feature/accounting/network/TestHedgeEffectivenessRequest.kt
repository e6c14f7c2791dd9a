/*
 * Serializable request naming a business, a hedge and a test date, all passed as plain strings.
 */
package com.seldaro.core.feature.accounting.network

import kotlinx.serialization.Serializable

@Serializable
data class TestHedgeEffectivenessRequest(val businessId: String, val hedgeId: String, val testDate: String)
