package com.seldaro.ai

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.ui.branding.SeldaroLogoMark
import kotlin.time.Clock
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow

/**
 * Shows a branded splash (logo, progress indicator and a loading line) until [waitFor]
 * emits `true` AND [minDurationMs] has elapsed, then reveals [content].
 * A null [waitFor] counts as ready, so only the minimum duration gates the content.
 */
@Composable
private fun LaunchSplash(
    message: String = "Seldaro AI is loading…",
    waitFor: StateFlow<Boolean>? = null,
    minDurationMs: Long = 600L,
    content: @Composable () -> Unit,
) {
    // A null waitFor counts as ready. The value is re-read on each recomposition, so if the flow
    // drops back to false, the splash replaces the content again.
    val ready = waitFor?.collectAsState()?.value ?: true
    var minElapsed by remember { mutableStateOf(false) }
    // Kept across recompositions so the logged time counts from the first composition.
    val mountTime = remember { Clock.System.now().toEpochMilliseconds() }

    // Keyed on Unit, so it runs once per entry into composition. minElapsed is never reset
    // afterwards.
    LaunchedEffect(Unit) {
        Logger.i("Launch", "LaunchSplash MOUNTED (\"$message\")")
        delay(minDurationMs)
        minElapsed = true
    }
    val open = ready && minElapsed

    // Logs each time open turns true. For example, if the flow is ready at 200ms, the default
    // 600ms minimum still applies, so it logs about 600ms.
    LaunchedEffect(open) {
        if (open) {
            val elapsed = Clock.System.now().toEpochMilliseconds() - mountTime
            Logger.i("Launch", "LaunchSplash dismissed after ${elapsed}ms (\"$message\")")
        }
    }

    if (open) {
        content()
    } else {
        Box(
            modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                SeldaroLogoMark(size = 56.dp)
                Text(
                    "Seldaro AI",
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall,
                )
                CircularProgressIndicator(
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.size(28.dp),
                    strokeWidth = 2.5.dp,
                )
                Text(
                    message,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
