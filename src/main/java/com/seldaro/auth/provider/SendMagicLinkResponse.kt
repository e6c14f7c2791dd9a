/*
 * Serializable magic-link send response; absent status or message fields decode as empty strings.
 */
package com.seldaro.auth.provider

import kotlinx.serialization.Serializable

@Serializable
internal data class SendMagicLinkResponse(
    val status:  String = "",
    val message: String = "",
)
