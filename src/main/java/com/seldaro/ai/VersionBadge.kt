/*
 * Overlays a faint one-line build label, with app version, short commit SHA and linked SDK
 * version, on any composable content.
 */
package com.seldaro.ai

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A small version/SHA/SDK-version badge in the screen's bottom-end corner,
 * drawn over [content].
 */
@Composable
fun WithVersionBadge(content: @Composable () -> Unit) {
    // Filling the screen puts the badge in the screen corner rather than the content's own corner.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Emitted first, so the later Text draws on top of it.
        content()
        // With the current values this reads "v1.6.5 · dev · sdk 3.0.7"; take(7) leaves a short
        // SHA such as "dev" unchanged.
        Text(
            text = "v${SeldaroAiIdentity.VERSION_NAME} · ${SeldaroAiIdentity.GIT_SHA.take(7)} · sdk ${SeldaroAiIdentity.SDK_VERSION}",
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(8.dp),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
        )
    }
}
