/*
 * Serializable request body holding one DocumentConfig, which falls back to a default-constructed
 * DocumentConfig when absent.
 */
package com.seldaro.core.feature.document.network

import com.seldaro.core.feature.document.model.DocumentConfig
import kotlinx.serialization.Serializable

@Serializable data class CreateDocumentConfigRequest(val config: DocumentConfig = DocumentConfig())
