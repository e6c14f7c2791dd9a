/*
 * Serializable request carrying a user ID, mobile number and dial code; none has a default, so all
 * are required.
 */
package com.seldaro.core.feature.master.business.network

import kotlinx.serialization.Serializable

@Serializable
data class FindMasterBusinessRequest(
    val userId: String,
    val mobile: String,
    val dialCode: String
)
