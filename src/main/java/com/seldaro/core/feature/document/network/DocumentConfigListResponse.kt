/*
 * Serializable response holding a status, a message and a document config list that stays null
 * when the payload is absent.
 */
package com.seldaro.core.feature.document.network

import com.seldaro.core.feature.document.model.DocumentConfig
import kotlinx.serialization.Serializable

@Serializable
data class DocumentConfigListResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<DocumentConfig>? = null
)
