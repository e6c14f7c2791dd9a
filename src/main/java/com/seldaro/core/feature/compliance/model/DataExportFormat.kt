/*
 * Three export formats, each with a value string equal to its name.
 */
package com.seldaro.core.feature.compliance.model

import kotlinx.serialization.Serializable

/**
 * Data export format
 */
@Serializable
enum class DataExportFormat(val value: String) {
    JSON("JSON"),
    CSV("CSV"),
    PDF("PDF");
}
