/*
 * Serializable request body carrying one configId string, which has a default when absent.
 */
package com.seldaro.core.feature.document.network

import kotlinx.serialization.Serializable

@Serializable data class DeleteDocumentConfigRequest(val configId: String = "")
