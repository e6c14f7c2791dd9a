/*
 * Holds one creator's profile as a serializable value. Each property has a default, so it can be
 * built with no arguments and filled by name.
 */
package com.seldaro.core.feature.creator.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * When kotlinx.serialization decodes input that lacks a field, it uses that field's default: an
 * empty string or list, zero, PENDING status or OTHER profession.
 */
@Serializable
data class CreatorProfile(
    val appId: String = "",
    val userId: String = "",
    val displayName: String = "",
    val handle: String = "",
    val profession: CreatorProfession = CreatorProfession.OTHER,
    val headline: String = "",
    val bio: String = "",
    val skills: List<String> = emptyList(),
    val languages: List<String> = emptyList(),
    val yearsOfExperience: Int = 0,
    val links: List<CreatorLink> = emptyList(),
    val avatarUrl: String = "",
    val genres: List<String> = emptyList(),
    val status: CreatorStatus = CreatorStatus.PENDING,
    val verified: Boolean = false,
    val followerCount: Int = 0,
    val postCount: Int = 0,
    val isDeleted: Int = 0,
) : BaseDataClass()
