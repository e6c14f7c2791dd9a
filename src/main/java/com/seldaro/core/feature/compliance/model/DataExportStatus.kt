/*
 * States of a data export, each holding a string value equal to its constant's name.
 */
package com.seldaro.core.feature.compliance.model

import kotlinx.serialization.Serializable

@Serializable
enum class DataExportStatus(val value: String) {
    PENDING("PENDING"),
    PROCESSING("PROCESSING"),
    READY("READY"),
    DOWNLOADED("DOWNLOADED"),
    EXPIRED("EXPIRED"),
}
