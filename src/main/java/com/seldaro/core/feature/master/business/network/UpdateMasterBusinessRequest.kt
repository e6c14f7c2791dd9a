/*
 * Serializable request body with id, contact fields and name; addressId defaults to empty when
 * omitted.
 */
package com.seldaro.core.feature.master.business.network

import kotlinx.serialization.Serializable

@Serializable
data class UpdateMasterBusinessRequest(
    val id: String,
    val mobile: String,
    val dialCode: String,
    val emailId: String,
    val name: String,
    val addressId: String = ""
)
