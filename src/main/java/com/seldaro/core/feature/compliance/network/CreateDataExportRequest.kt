/*
 * Serializable request body sent to create a data export.
 */
package com.seldaro.core.feature.compliance.network

import com.seldaro.core.util.getCurrentDateTimeInISO
import kotlinx.serialization.Serializable

/**
 * Each default is evaluated per construction, so createdAt and updatedAt come from two separate
 * timestamp calls and may differ.
 */
@Serializable
data class CreateDataExportRequest(
	val userId: String = "",
	val appId: String = "",
	val format: String = "JSON",
	val createdAt: String = getCurrentDateTimeInISO(),
	val updatedAt: String = getCurrentDateTimeInISO()
)
