/*
 * Serializable status-and-message reply; empty defaults let JSON lacking either field still
 * decode.
 */
package com.seldaro.core.feature.employee.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteEmployeeResponse(
    val status: String = "",
    val message: String = "",
)
