/*
 * Defines business statuses and a lenient lookup from strings.
 */
package com.seldaro.core.feature.business.business.model

import kotlinx.serialization.Serializable

/**
 * Current operational status of a business.
 */
@Serializable
enum class BusinessStatus {
    ACTIVE,
    INACTIVE,
    PENDING,
    SUSPENDED,
    REJECTED,
    UNKNOWN;

    companion object {
        fun fromString(value: String): BusinessStatus {
            // Matches names case-insensitively, so "pending" gives PENDING, while an empty or
            // unmatched string gives UNKNOWN.
            return entries.find { it.name.equals(value, ignoreCase = true) } ?: UNKNOWN
        }
    }
}
