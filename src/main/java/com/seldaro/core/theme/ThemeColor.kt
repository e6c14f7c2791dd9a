/*
 * Seven theme colors stored as strings, marked @Serializable so kotlinx.serialization can encode
 * and decode the whole set.
 */
package com.seldaro.core.theme

import kotlinx.serialization.Serializable

@Serializable
data class ThemeColor(
    val primaryColor: String,
    val secondaryColor: String,

    val backgroundColor: String,
    val cardBackgroundColor: String,

    val titleColor: String,
    val subTitleColor: String,

    val iconTint: String,
)
