/*
 * Serializable reply carrying an optional FCM config; the defaults let a body that lacks any of
 * these keys still decode.
 */
package com.seldaro.core.feature.appbuild.network

import kotlinx.serialization.Serializable

@Serializable
data class StoreFcmConfigResponse(
    val status: String = "",
    val message: String = "",
    val payload: StoreFcmConfigPublic? = null
)
