package com.seldaro.core.feature.creator.network

import com.seldaro.core.feature.creator.model.CreatorLink
import com.seldaro.core.feature.creator.model.CreatorProfession
import kotlinx.serialization.Serializable

/**
 * Request body for creating or updating a creator profile.
 *
 * All fields are non-nullable with defaults; a field that still holds its
 * default is only written when the encoder is configured to encode defaults.
 */
@Serializable
data class UpsertCreatorRequest(
    val displayName: String = "",
    val handle: String = "",
    val profession: CreatorProfession = CreatorProfession.OTHER,
    val headline: String = "",
    val bio: String = "",
    val skills: List<String> = emptyList(),
    val languages: List<String> = emptyList(),
    val yearsOfExperience: Int = 0,
    val links: List<CreatorLink> = emptyList(),
    val genres: List<String> = emptyList(),
    val avatarUrl: String = ""
)
