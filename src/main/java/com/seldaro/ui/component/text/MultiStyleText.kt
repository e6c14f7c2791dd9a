/*
 * Shows two strings as a single Text, each drawn in its own color.
 */
package com.seldaro.ui.component.text

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle

@Composable
fun MultiStyleText(text1: String, color1: Color, text2: String, color2: Color) {

    Text(
        buildAnnotatedString {
            // Each span covers only the text appended inside it, and text1 always comes directly
            // before text2 with no separator.
            withStyle(SpanStyle(color = color1)) {
                append(text1)
            }
            withStyle(SpanStyle(color = color2)) {
                append(text2)
            }
        }
    )
}
