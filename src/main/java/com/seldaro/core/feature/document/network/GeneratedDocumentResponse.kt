/*
 * Serializable envelope with a status, a message and one optional generated document; absent keys
 * take the defaults.
 */
package com.seldaro.core.feature.document.network

import com.seldaro.core.feature.document.model.GeneratedDocument
import kotlinx.serialization.Serializable

@Serializable
data class GeneratedDocumentResponse(
    val status: String = "",
    val message: String = "",
    val payload: GeneratedDocument? = null
)
