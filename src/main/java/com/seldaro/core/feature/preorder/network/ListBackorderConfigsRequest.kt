package com.seldaro.core.feature.preorder.network

import kotlinx.serialization.Serializable

/**
 * Request body for listing backorder configs.
 *
 * @property businessId  filter by business ID
 * @property storeId     filter by store ID
 * @property isEnabled   filter by enabled/disabled state
 * @property page        0-indexed page number
 * @property limit       number of records per page
 */
@Serializable
data class ListBackorderConfigsRequest(
    val businessId: String? = null,
    val storeId: String?    = null,
    val isEnabled: Boolean? = null,
    val page: Int           = 0,
    val limit: Int          = 50
)
