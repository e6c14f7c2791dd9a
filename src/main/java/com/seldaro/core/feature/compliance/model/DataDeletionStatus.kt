/*
 * Each state's value string equals its constant name, and kotlinx serialization encodes entries by
 * that name.
 */
package com.seldaro.core.feature.compliance.model

import kotlinx.serialization.Serializable

/**
 * Data deletion request status
 */
@Serializable
enum class DataDeletionStatus(val value: String) {
    PENDING("PENDING"),
    PROCESSING("PROCESSING"),
    COMPLETED("COMPLETED"),
    REJECTED("REJECTED");
}
