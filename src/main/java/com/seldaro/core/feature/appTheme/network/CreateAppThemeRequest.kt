/*
 * Carries the values sent to create an app theme: a business id, a logo and color strings.
 */
package com.seldaro.core.feature.appTheme.network

import kotlinx.serialization.Serializable

/**
 * The kotlinx serialization plugin generates a serializer that uses each property name as its
 * field name.
 */
@Serializable
data class CreateAppThemeRequest(
    val businessId: String,
    val businessLogo: String,
    val businessTitleColor: String,
    val primaryColor: String,
    val secondaryColor: String,
    val tertiaryColor: String,
    val textColor: String,
    val placeholderColor: String,
    val backgroundColor: String,
    val cardBackgroundColor: String,
    val titleColor: String,
    val subTitleColor: String,
    val iconTint: String,
)
