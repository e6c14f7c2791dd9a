/*
 * Holds one serializable theme record for a business: a logo and color values stored as strings
 * that default to empty, plus an id taken from the creation time in epoch milliseconds.
 */
package com.seldaro.core.feature.appTheme.model

import com.seldaro.core.extension.BaseDataClass
import kotlin.time.Clock
import kotlinx.serialization.Serializable

/**
 * The themeId default is read from the clock whenever no id is given, so two themes created within
 * the same millisecond share an id.
 */
@Serializable
data class AppTheme(
    val themeId: Long = Clock.System.now().toEpochMilliseconds(),

    val businessId: String = "",
    val businessLogo: String = "",
    val businessTitleColor: String = "",

    val primaryColor: String = "",
    val secondaryColor: String = "",
    val tertiaryColor: String = "",
    val textColor: String = "",
    val placeholderColor: String = "",

    val backgroundColor: String = "",
    val cardBackgroundColor: String = "",
    val titleColor: String = "",
    val subTitleColor: String = "",
    val iconTint: String = ""
) : BaseDataClass()
