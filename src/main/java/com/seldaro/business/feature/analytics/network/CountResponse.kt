/*
 * Serializable count reply; status and message default to empty strings, and the Long payload
 * defaults to zero when absent.
 */
package com.seldaro.business.feature.analytics.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CountResponse(
    @SerialName("status")  val status:  String = "",
    @SerialName("message") val message: String = "",
    @SerialName("payload") val payload: Long = 0
)
