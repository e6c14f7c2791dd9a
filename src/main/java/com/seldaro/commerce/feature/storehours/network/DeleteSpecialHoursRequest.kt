/*
 * Holds an id and a business id as a kotlinx-serializable value.
 */
package com.seldaro.commerce.feature.storehours.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteSpecialHoursRequest(val id: String, val businessId: String)
