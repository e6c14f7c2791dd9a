/*
 * Enumerates account states, each storing its own name as value.
 */
package com.seldaro.core.feature.auth.model

import kotlinx.serialization.Serializable

@Serializable
enum class UserStatus(val value: String) {
    ACTIVE("ACTIVE"),
    INACTIVE("INACTIVE"),
    SUSPENDED("SUSPENDED"),
    BANNED("BANNED"),
    PENDING("PENDING");

    companion object {
        fun fromString(value: String): UserStatus? {
            // Case-insensitive name match: "banned" gives BANNED, and unknown text gives null.
            return entries.find { it.name.equals(value, ignoreCase = true) }
        }
    }
}
