/*
 * Shows a first-run card that offers to install an on-device model stack when the user has neither
 * a provider key nor any installed model. The composable gets CredentialStorage and
 * ModelDownloadController from Koin's root scope unless callers pass them in. It then returns
 * without drawing anything if a dependency is missing, if downloads are unsupported, if the card
 * was dismissed, if a provider key is stored, or if any model is installed. If none of these
 * apply, it builds a subtitle from LocalModelCatalog's tiny stack and renders buttons that either
 * start the stack install or hand navigation back through onOpenModelLibrary. formatBannerBytes
 * produces the size shown in that subtitle.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.seldaro.ai.ai.LocalModelCatalog
import com.seldaro.ai.engine.ModelDownloadController
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.theme.AiGradients
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

import org.koin.mp.KoinPlatformTools

/**
 * Inline banner nudging the user toward downloading an on-device model when no
 * provider API key is present. Hidden when downloads are unsupported, once
 * dismissed, or once any model is installed.
 */
@Composable
fun FirstRunLocalModelBanner(
    onOpenModelLibrary: () -> Unit,
    credentialStorage: CredentialStorage? = remember {
        // runCatching turns a missing Koin context or an unregistered binding into null, so the
        // banner renders nothing instead of throwing. remember resolves the dependency only once
        // while the composable stays in composition.
        runCatching { KoinPlatformTools.defaultContext().get().scopeRegistry.rootScope.get<CredentialStorage>() }.getOrNull()
    },
    controller: ModelDownloadController? = remember {
        runCatching { KoinPlatformTools.defaultContext().get().scopeRegistry.rootScope.get<ModelDownloadController>() }.getOrNull()
    },
) {
    if (credentialStorage == null || controller == null) return
    val installed by controller.installed.collectAsState()
    // The dismissal lives only in remembered state, so it survives recomposition but is not
    // persisted anywhere.
    var dismissed by remember { mutableStateOf(false) }
    if (!controller.isSupported) return
    if (dismissed) return
    // Re-checked whenever the installed set changes.
    val hasCloudApiKey = remember(installed) { credentialStorage.hasAnyProviderKey() }
    if (hasCloudApiKey) return
    if (installed.isNotEmpty()) return

    val totalBytes = LocalModelCatalog.tinyStackTotalBytes
    // Counts stack entries whose licence requires acceptance; when the count is zero, the licence
    // sentence is left out of the subtitle.
    val gatedCount = LocalModelCatalog.TINY_STACK.count { it.license.requiresAcceptance }
    val tinyStackSubtitle = buildString {
        append("Install the Seldaro Tiny Stack (${LocalModelCatalog.TINY_STACK.size} specialists, ")
        append("~${formatBannerBytes(totalBytes)}) \u2014 chat, autocomplete, embeddings, ")
        append("reranker, and classifier. Fully on-device, no signup, no credit card.")
        if (gatedCount > 0) {
            append(" $gatedCount of them ship under terms you'll be asked to read and accept ")
            append("first \u2014 nothing licence-gated downloads on its own.")
        }
    }

    PanelCard(Modifier.fillMaxWidth(), contentPadding = PaddingValues(0.dp)) {
        // With the card's content padding set to zero, this 3dp gradient strip runs edge to edge
        // along the top of the card.
        Box(
            Modifier
                .fillMaxWidth()
                .height(3.dp)
                .background(AiGradients.brandWash(0.6f))
        )
        Column(
            modifier = Modifier.padding(AiSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(AiSpacing.md - 2.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.md - 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Default.PlayArrow,
                    null,
                    Modifier.size(28.dp),
                    tint = AiTheme.colors.accent,
                )
                // weight(1f) gives the text column the width left after the icon, so a long
                // subtitle wraps instead of pushing the icon aside.
                Column(Modifier.weight(1f)) {
                    Text(
                        "Get started without an API key",
                        style = AiTheme.type.heading,
                        color = AiTheme.colors.textPrimary,
                    )
                    Text(
                        tinyStackSubtitle,
                        style = AiTheme.type.caption,
                        color = AiTheme.colors.textSecondary,
                    )
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Starts the whole-stack install and then opens the same library screen that "Pick
                // specialists" opens.
                PrimaryButton("Install Tiny Stack", {
                    controller.installTinyStack()
                    onOpenModelLibrary()
                }, icon = Icons.Default.Download)
                GhostButton("Pick specialists", onOpenModelLibrary)
                // Only flips the local flag, which makes the next recomposition return early.
                GhostButton("Not now", { dismissed = true })
            }
        }
    }
}

/**
 * Uses binary units and returns "0 MB" for zero or negative input. For example, 524,288,000 bytes
 * is 500 MiB and shows as "500 MB", while 1,717,986,918 bytes is about 1.6 GiB and shows as "1.6
 * GB".
 */
private fun formatBannerBytes(bytes: Long): String {
    if (bytes <= 0) return "0 MB"
    val gb = bytes.toDouble() / (1024L * 1024L * 1024)
    if (gb >= 1) {
        // Truncates rather than rounds to one decimal, so about 1.99 GiB gives tenths = 19 and
        // shows as "1.9 GB".
        val tenths = (gb * 10).toLong()
        return "${tenths / 10}.${tenths % 10} GB"
    }
    // Integer division drops any partial megabyte.
    val mb = bytes / (1024L * 1024)
    return "$mb MB"
}
