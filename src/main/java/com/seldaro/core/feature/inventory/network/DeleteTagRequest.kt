/*
 * Serializable payload carrying one id string, empty when not supplied.
 */
package com.seldaro.core.feature.inventory.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteTagRequest(val id: String = "")
