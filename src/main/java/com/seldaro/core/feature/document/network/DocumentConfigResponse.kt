/*
 * Serializable reply carrying a document config; absent status or message decode as empty strings,
 * absent payload as null.
 */
package com.seldaro.core.feature.document.network

import com.seldaro.core.feature.document.model.DocumentConfig
import kotlinx.serialization.Serializable

@Serializable
data class DocumentConfigResponse(
    val status: String = "",
    val message: String = "",
    val payload: DocumentConfig? = null,
)
