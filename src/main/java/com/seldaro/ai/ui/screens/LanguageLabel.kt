/*
 * Shows a language name as a small overline-style text label in a colour the caller supplies. The
 * class is itself a composable lambda, so an instance can go anywhere a @Composable () -> Unit
 * slot is expected, and calling it emits a single Text.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/**
 * Overline-styled language label, tinted with the colour given for the language.
 */
private class LanguageLabel(
    private val lang: String,
    private val languageIdentity: Color,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The vertical padding is a fixed 1 dp, so only the horizontal inset follows the AiSpacing
        // scale.
        Text(
            text = lang,
            color = languageIdentity,
            style = AiTheme.type.overline,
            modifier = Modifier
                .padding(horizontal = AiSpacing.xs, vertical = 1.dp),
        )
    }

    // Language badge, tinted with the language's colour.

    @Composable
    override fun invoke() {
        Text(
            text = lang,
            style = AiTheme.type.overline,
            color = languageIdentity,
            modifier = Modifier.padding(horizontal = AiSpacing.xs, vertical = 1.dp)
        )
    }
}
