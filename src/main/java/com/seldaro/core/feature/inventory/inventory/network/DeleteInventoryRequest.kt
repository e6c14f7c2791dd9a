/*
 * Serializable request body carrying a single id, which is empty when not given.
 */
package com.seldaro.core.feature.inventory.inventory.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteInventoryRequest(val id:String="")
