/*
 * Models a serialized server reply with status strings, an optional Form16A payload and optional
 * Base64 PDF text.
 */
package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.Form16A
import kotlinx.serialization.Serializable

@Serializable
data class Form16aResponse(
    val status: String,
    val message: String,
    val event: String,
    val payload: Form16A? = null,
    val pdfBase64: String? = null,
)
