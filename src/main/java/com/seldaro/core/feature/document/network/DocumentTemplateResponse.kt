/*
 * Serializable envelope holding status, message and an optional document template; fields missing
 * from the input decode to empty strings or null.
 */
package com.seldaro.core.feature.document.network

import com.seldaro.core.feature.document.model.DocumentTemplate
import kotlinx.serialization.Serializable

@Serializable
data class DocumentTemplateResponse(
    val status: String = "",
    val message: String = "",
    val payload: DocumentTemplate? = null
)
