/*
 * Serializable reply to a create-data-export call.
 */
package com.seldaro.core.feature.compliance.network

import com.seldaro.core.feature.compliance.model.DataExportRequest
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a reply without a payload decodes with payload set to null.
 */
@Serializable
data class CreateDataExportResponse(
	val status: String = "",
	val message: String = "",
	val payload: DataExportRequest? = null
)
