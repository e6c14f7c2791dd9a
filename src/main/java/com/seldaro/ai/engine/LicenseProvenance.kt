package com.seldaro.ai.engine

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Where a license came from.
 */
@Serializable
enum class LicenseProvenance {
    /** Read from the declaring source. */
    @SerialName("source_declared") SOURCE_DECLARED,

    /** A pinned, curated override. */
    @SerialName("curated_override") CURATED_OVERRIDE,

    /** The source declared nothing and no override exists. */
    @SerialName("undeclared") UNDECLARED,

    /** Supplied by the user. */
    @SerialName("user_supplied") USER_SUPPLIED,

    /** Carried over from a base model's terms. */
    @SerialName("inherited") INHERITED;

    /**
     * Lowercasing the constant name reproduces each entry's SerialName, e.g. SOURCE_DECLARED gives
     * "source_declared".
     */
    val wireName: String get() = name.lowercase()

    /**
     * Lookup compares against the uppercase constant name, so a lowercase wire name like
     * "inherited" resolves to UNDECLARED.
     */
    companion object {
        /** Looks up a persisted enum name; unknown or null values map to [UNDECLARED]. */
        fun fromPersisted(value: String?): LicenseProvenance =
            entries.firstOrNull { it.name == value } ?: UNDECLARED
    }
}
