/*
 * Renders a list of notice entries as a scrolling column of cards beneath a header row with a back
 * button. Each card shows the name and only those of version, license and URL that are not blank.
 * Tapping a URL hands it to the platform URI handler. If that throws, the card calls a failure
 * callback from the screen, which shows a snackbar using the screen's own host and coroutine
 * scope.
 */
package com.seldaro.ai.ui.notices

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.seldaro.ai.ui.theme.AiTheme
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.theme.AiSpacing
import kotlinx.coroutines.launch

@Composable
private fun BackIcon() {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Back",
        tint = AiTheme.colors.textSecondary,
    )
}

@Composable
fun NoticesScreen(
    notices: List<NoticeEntry>,
    onBack: () -> Unit,
) {
    // Held across recompositions so every card's failure callback posts to the same host the
    // Scaffold displays.
    val snackbarHostState = remember { SnackbarHostState() }
    // Tied to this composable's lifetime, so a pending snackbar is cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 20.dp, vertical = AiSpacing.lg),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Text("←") }
                Spacer(Modifier.width(AiSpacing.xs))
                // The weight gives the header all the width left after the back button and spacer.
                PageHeader("Open-Source Notices", modifier = Modifier.weight(1f))
            }
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = AiSpacing.lg),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keys must be unique or the lazy column fails, and plain concatenation lets name
                // "a1" with no version and name "a" with version "1" share the key "a1".
                items(notices, key = { it.name + it.version }) { entry ->
                    val openFailed = remember(scope) {
                        { url: String ->
                            scope.launch {
                                // showSnackbar suspends until the snackbar is dismissed, so it
                                // runs in a launched coroutine rather than in the click handler.
                                snackbarHostState.showSnackbar("Couldn't open $url")
                            }
                            // Needed because launch returns a Job, while the card expects a
                            // (String) -> Unit callback.
                            Unit
                        }
                    }
                    NoticeCard(entry, onUrlOpenFailed = openFailed)
                }
            }
        }
    }
}

@Composable
private fun NoticeCard(entry: NoticeEntry, onUrlOpenFailed: (String) -> Unit) {
    val uriHandler = LocalUriHandler.current
    PanelCard(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = entry.name,
            style = AiTheme.type.heading,
            color = AiTheme.colors.textPrimary,
        )
        // Blank fields are skipped along with their spacer, so an entry with only a name renders
        // as a single heading.
        if (entry.version.isNotBlank()) {
            Spacer(Modifier.height(2.dp))
            Text(
                text = "Version ${entry.version}",
                style = AiTheme.type.caption,
                color = AiTheme.colors.textSecondary,
            )
        }
        if (entry.license.isNotBlank()) {
            Spacer(Modifier.height(AiSpacing.xs))
            Text(
                text = entry.license,
                style = AiTheme.type.caption,
                color = AiTheme.colors.textSecondary,
            )
        }
        if (entry.url.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(
                text = entry.url,
                style = AiTheme.type.code,
                color = AiTheme.colors.accent,
                modifier = Modifier.clickable {
                    // A failed open, such as no app able to handle the link, is caught here and
                    // reported through the callback instead of escaping the click.
                    try {
                        uriHandler.openUri(entry.url)
                    } catch (_: Throwable) {
                        onUrlOpenFailed(entry.url)
                    }
                },
            )
        }
    }
}
