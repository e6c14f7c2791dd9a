/*
 * Serializable school-info reply whose defaults let absent JSON keys still decode.
 */
package com.seldaro.core.feature.education.network

import kotlinx.serialization.Serializable

@Serializable
data class SchoolInfoResponse(
    val status: String = "",
    val message: String? = null,
    val payload: SchoolInfoPayload? = null,
)
