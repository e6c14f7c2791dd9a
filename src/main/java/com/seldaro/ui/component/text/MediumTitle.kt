package com.seldaro.ui.component.text

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import com.seldaro.ui.theme.SeldaroDesignSystem

@Composable
fun MediumTitle(title: String = "Title") {
    // The explicit fontWeight overrides the bodyLarge weight. Colors and type come from
    // MaterialTheme, but spacing comes from SeldaroDesignSystem, and the padding is on the start
    // side only.
    Text(
        text = title, fontStyle = FontStyle.Normal, fontWeight = FontWeight.Medium,
        textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.bodyLarge,
        modifier = Modifier.padding(start = SeldaroDesignSystem.spacing.sm))
}
