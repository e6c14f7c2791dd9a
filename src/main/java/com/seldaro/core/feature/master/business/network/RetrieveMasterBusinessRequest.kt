/*
 * Serializable request body made of three required strings: user id, mobile number and dial code.
 */
package com.seldaro.core.feature.master.business.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveMasterBusinessRequest(
    val userId: String,
    val mobile: String,
    val dialCode: String,
)
