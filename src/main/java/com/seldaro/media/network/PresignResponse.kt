/*
 * Models a presign reply whose payload defaults to null when a reply omits it.
 */
package com.seldaro.media.network

import kotlinx.serialization.Serializable

@Serializable
data class PresignResponse(
    val status: String,
    val message: String,
    val payload: PresignPayload? = null,
)
