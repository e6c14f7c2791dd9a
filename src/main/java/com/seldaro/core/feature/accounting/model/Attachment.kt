/*
 * Serializable metadata for an uploaded file; all fields default to empty or zero, so input
 * missing any of them still decodes.
 */
package com.seldaro.core.feature.accounting.model

import kotlinx.serialization.Serializable

@Serializable
data class Attachment(
    val id: String = "",
    val fileName: String = "",
    val mimeType: String = "",
    val size: Long = 0L,
    val url: String = "",
    val uploadedAt: String = "",
    val uploadedBy: String = "",
)
