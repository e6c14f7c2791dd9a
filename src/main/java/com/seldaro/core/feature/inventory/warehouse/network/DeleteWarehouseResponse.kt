/*
 * Carries the delete reply's status and message text, both empty when absent from the JSON.
 */
package com.seldaro.core.feature.inventory.warehouse.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteWarehouseResponse(
    val status :String= "",
    val message :String= ""
)
