/*
 * Serializable reply wrapper whose Form16 payload and pdfBase64 string each become null when
 * missing.
 */
package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.Form16
import kotlinx.serialization.Serializable

@Serializable
data class Form16Response(
    val status: String,
    val message: String,
    val event: String,
    val payload: Form16? = null,
    val pdfBase64: String? = null
)
