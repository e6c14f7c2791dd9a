/*
 * Shows a full-screen column with the caller's page header above a card. The card centers a
 * circular icon badge, a fixed headline, the caller's message and a button that opens the desktop
 * download page through the platform URI handler.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.theme.AiGradients
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/**
 * Notice shown in place of a feature that is not available on this platform, with a link to
 * download the desktop app. [title] is the page heading; [message] says what's missing and why.
 */
@Composable
fun DesktopOnlyNotice(title: String, message: String, modifier: Modifier = Modifier) {
    // The URI handler is a composition local, so it has to be read here during composition; the
    // onClick lambda below is not composable and could not read it.
    val handler = LocalUriHandler.current
    Column(
        modifier.fillMaxSize().padding(AiSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.lg),
    ) {
        // Only the page header shows the caller's title, while the headline inside the card stays
        // the same for every caller.
        PageHeader(title)
        PanelCard(Modifier.fillMaxWidth()) {
            Column(
                Modifier.fillMaxWidth().padding(AiSpacing.xl),
                verticalArrangement = Arrangement.spacedBy(AiSpacing.md),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Clipping to a circle before painting the background keeps the brand wash inside
                // the 72dp circle; reversing the two modifiers would fill the whole square.
                Box(
                    Modifier.size(72.dp).clip(CircleShape)
                        .background(AiGradients.brandWash(0.08f)),
                    contentAlignment = Alignment.Center,
                ) {
                    // The content description is null, so accessibility services treat the icon as
                    // decorative and the text below carries the meaning.
                    Icon(
                        Icons.Default.Computer,
                        null,
                        Modifier.size(32.dp),
                        tint = AiTheme.colors.textTertiary,
                    )
                }
                Text(
                    "Not available on this platform",
                    color = AiTheme.colors.textPrimary,
                    style = AiTheme.type.heading,
                )
                // Centering the column only places this Text in the middle, so TextAlign.Center is
                // also needed to center each line of a message that wraps.
                Text(
                    message,
                    color = AiTheme.colors.textSecondary,
                    textAlign = TextAlign.Center,
                    style = AiTheme.type.body,
                )
                PrimaryButton(
                    "Download the desktop app",
                    onClick = { handler.openUri("https://ai.product.example/download/") },
                    icon = Icons.Default.Download,
                )
            }
        }
    }
}
