package com.seldaro.ui.component.profilegate

/**
 * Required is kept apart from fields, so by default only NAME is shown and required.
 */
data class BasicInfoFieldSpec(
    /** Which fields to show. The set tells which are required. */
    val fields: List<ProfileField> = listOf(ProfileField.NAME),
    val required: Set<ProfileField> = setOf(ProfileField.NAME),
    val title: String = "Tell us about you",
    val subtitle: String? = null,
    val submitLabel: String = "Continue",
    val testTagPrefix: String = "profile.basicinfo",
)
