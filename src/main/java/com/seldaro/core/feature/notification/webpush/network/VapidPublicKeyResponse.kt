/*
 * Serializable response holding a public key string and a configured flag.
 */
package com.seldaro.core.feature.notification.webpush.network

import kotlinx.serialization.Serializable

/**
 * The defaults let decoding succeed when a field is absent, giving an empty key and configured
 * false.
 */
@Serializable
data class VapidPublicKeyResponse(
    val publicKey: String = "",
    val configured: Boolean = false,
)
