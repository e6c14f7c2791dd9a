/*
 * Carries the id of the warehouse to delete; an omitted id decodes as an empty string.
 */
package com.seldaro.core.feature.inventory.warehouse.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteWarehouseRequest(
    val id : String = "",

)
