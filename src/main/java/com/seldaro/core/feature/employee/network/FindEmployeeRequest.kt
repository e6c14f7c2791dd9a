/*
 * Serializable request that looks up an employee by user id, mobile number and dial code.
 */
package com.seldaro.core.feature.employee.network

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails if any key is absent.
 */
@Serializable
data class FindEmployeeRequest(
    val userId: String,
    val mobile: String,
    val dialCode: String,
)
