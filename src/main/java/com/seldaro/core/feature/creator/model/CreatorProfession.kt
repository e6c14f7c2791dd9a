package com.seldaro.core.feature.creator.model

import kotlinx.serialization.Serializable

/**
 * Serialized by constant name, so renaming an entry breaks decoding of existing values.
 */
@Serializable
enum class CreatorProfession {
    COACH, CHEF, DEVELOPER, DESIGNER, MUSICIAN, PHOTOGRAPHER, ARTIST,
    EDUCATOR, WRITER, WELLNESS_PRACTITIONER, ENTREPRENEUR, OTHER;

    companion object {
        /** Matches the trimmed name case-insensitively; a null or unknown value
         *  falls back to OTHER. */
        fun fromValueOrOther(raw: String?): CreatorProfession {
            val key = raw?.trim()
            // Blank or whitespace-only input matches no name and also yields OTHER.
            return entries.firstOrNull { it.name.equals(key, ignoreCase = true) } ?: OTHER
        }
    }
}
