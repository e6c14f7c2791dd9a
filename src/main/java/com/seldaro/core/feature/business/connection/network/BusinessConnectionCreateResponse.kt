/*
 * Serializable reply carrying a status, message and optional notification; defaults let JSON
 * missing any of these fields still decode.
 */
package com.seldaro.core.feature.business.connection.network

import com.seldaro.core.feature.notification.model.Notification
import kotlinx.serialization.Serializable

@Serializable
data class BusinessConnectionCreateResponse(
    val status: String = "",
    val message: String = "",
    val payload: Notification? = null
)
