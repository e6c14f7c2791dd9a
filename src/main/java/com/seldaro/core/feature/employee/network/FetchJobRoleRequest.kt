/*
 * Request body sending lastSyncDate, which must be present when decoding because it has no
 * default.
 */
package com.seldaro.core.feature.employee.network

import kotlinx.serialization.Serializable

@Serializable
data class FetchJobRoleRequest(
    val lastSyncDate: String
)
