/*
 * Serializable request body pairing a config id with a DocumentConfig; because both properties
 * have defaults, decoding accepts input missing either field.
 */
package com.seldaro.core.feature.document.network

import com.seldaro.core.feature.document.model.DocumentConfig
import kotlinx.serialization.Serializable

@Serializable
data class UpdateDocumentConfigRequest(
    val configId: String = "",
    val config: DocumentConfig = DocumentConfig()
)
