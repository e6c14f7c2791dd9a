/*
 * Holds the reply to creating a warehouse; missing JSON keys decode as empty status and message
 * and a null payload.
 */
package com.seldaro.core.feature.inventory.warehouse.network

import com.seldaro.core.feature.inventory.warehouse.model.Warehouse
import kotlinx.serialization.Serializable

@Serializable
data class CreateWarehouseResponse(
    val status : String = "",
    val message :String = "",
    val payload : Warehouse?= null,

)
