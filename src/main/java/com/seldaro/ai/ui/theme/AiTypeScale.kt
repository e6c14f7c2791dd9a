package com.seldaro.ai.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Type scale with a 13sp base body and a 14sp reading body.
 *
 * Every style carries an explicit line height.
 */
@Immutable
data class AiTypeScale(
    /** Display title. 24sp / 30. */
    val display: TextStyle = TextStyle(fontSize = 24.sp, fontWeight = FontWeight.SemiBold, lineHeight = 30.sp),
    /** Title. 16sp / 22. */
    val title: TextStyle = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp),
    /** Heading. 14sp / 20. */
    val heading: TextStyle = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp),
    /** Default body. 13sp / 18. */
    val body: TextStyle = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Normal, lineHeight = 18.sp),
    /** Emphasised body. 13sp Medium / 18. */
    val bodyStrong: TextStyle = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium, lineHeight = 18.sp),
    /** Reading-mode body. 14sp / 21. */
    val bodyRead: TextStyle = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Normal, lineHeight = 21.sp),
    /** Reading-mode title. 18sp SemiBold / 24. */
    val readingTitle: TextStyle = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.SemiBold, lineHeight = 24.sp),
    /** Caption. 11sp / 15. */
    val caption: TextStyle = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Normal, lineHeight = 15.sp),
    /** Overline labels. 10sp Medium / 14, 0.6sp letter spacing. */
    val overline: TextStyle = TextStyle(fontSize = 10.sp, fontWeight = FontWeight.Medium, lineHeight = 14.sp, letterSpacing = 0.6.sp),
    /** Code text. 12sp monospace / 17. */
    val code: TextStyle = TextStyle(fontSize = 12.sp, fontFamily = FontFamily.Monospace, lineHeight = 17.sp),
    /** Small code text. 11sp monospace / 15. */
    val codeSmall: TextStyle = TextStyle(fontSize = 11.sp, fontFamily = FontFamily.Monospace, lineHeight = 15.sp),
    /** Numeric text. 13sp Mono Medium / 18. */
    val numeric: TextStyle = TextStyle(
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.Monospace,
        lineHeight = 18.sp,
    ),
)
