/*
 * Shows a browser-style preview of a typed address in an embedded web view, or an empty-state
 * message when PlatformCapabilities reports no web view support. The controller from
 * rememberWebViewController is the hub: its state flow feeds the toolbar buttons, the progress bar
 * and the error banner, and the toolbar callbacks drive it. The typed address is local Compose
 * state. Edits only change that text; the page is asked to load it only when the Go keyboard
 * action fires. A callback registered with the controller writes incoming URL changes back into
 * the address, so the bar follows navigation that happens inside the page.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.ImeAction

import com.seldaro.ai.platform.PlatformCapabilities
import com.seldaro.ai.ui.components.EmptyStateView
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.webview.SeldaroWebView
import com.seldaro.ai.ui.components.webview.WebViewState
import com.seldaro.ai.ui.components.webview.WebViewLoadState
import com.seldaro.ai.ui.components.webview.rememberWebViewController
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

import org.koin.compose.koinInject

@Composable
fun WebPreviewScreen(modifier: Modifier = Modifier) {
    // Resolved from Koin. When hasWebView is false the screen returns right after composing
    // PreviewUnavailable, so no controller, effect or web view is created.
    val capabilities: PlatformCapabilities = koinInject()
    if (!capabilities.hasWebView) {
        PreviewUnavailable(modifier)
        return
    }

    val controller = rememberWebViewController()
    val webState by controller.state.collectAsState()
    // Holds what the user has typed. It is not sent to the controller until onGo runs, so a
    // half-typed address never triggers a load.
    var address by remember { mutableStateOf("http://localhost:3000") }

    // Keyed on controller, so the URL callback is registered for the controller that is current
    // and registered again if a different controller instance appears.
    LaunchedEffect(controller) {
        controller.onUrlChanged { address = it }
    }

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        WebPreviewToolbar(
            url = address,
            state = webState,
            onUrlChange = { address = it },
            onGo = { controller.loadUrl(address) },
            onBack = controller::goBack,
            onForward = controller::goForward,
            onReload = controller::reload,
        )
        // The bar is shown only while the state is Loading. The lambda is read when the bar draws,
        // and coerceIn clamps odd values: 1.3 draws as 1.0 and -0.2 draws as 0.0.
        if (webState.loadState == WebViewLoadState.Loading) {
            LinearProgressIndicator(
                progress = { webState.progress.coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth(),
                color = AiTheme.colors.accent,
                trackColor = AiTheme.colors.panelAlt,
            )
        }
        // Both conditions must hold, so a Failed state whose errorMessage is null shows no banner.
        // Dismissing the banner calls reload instead of only hiding it. The banner stays visible
        // until a later state leaves Failed.
        if (webState.loadState == WebViewLoadState.Failed && webState.errorMessage != null) {
            ErrorBanner(
                message = webState.errorMessage ?: "Failed to load",
                modifier = Modifier.padding(AiSpacing.sm),
                onDismiss = controller::reload,
            )
        }
        // weight(1f) gives the web view all the column height left after the toolbar and any
        // progress bar or banner. onPageFinished is null because URL and load updates already
        // reach this screen through the controller.
        SeldaroWebView(
            controller = controller,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            onPageFinished = null,
        )
    }
}

@Composable
private fun PreviewUnavailable(modifier: Modifier = Modifier) {
    EmptyStateView(
        title = "Preview unavailable",
        description = "Preview is not available on this platform.",
        icon = Icons.Default.Public,
        modifier = modifier,
    )
}

/**
 * Back and Forward take their enabled flags from the current WebViewState, while Reload is always
 * enabled. The address bar is weighted to fill the row width that the three buttons leave free.
 */
@Composable
private fun WebPreviewToolbar(
    url: String,
    state: WebViewState,
    onUrlChange: (String) -> Unit,
    onGo: () -> Unit,
    onBack: () -> Unit,
    onForward: () -> Unit,
    onReload: () -> Unit,
) {
    Surface(color = AiTheme.colors.panel) {
        Column {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = AiSpacing.md, vertical = AiSpacing.sm),
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ToolbarIconButton(
                    icon = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Back",
                    enabled = state.canGoBack,
                    onClick = onBack,
                )
                ToolbarIconButton(
                    icon = Icons.AutoMirrored.Filled.ArrowForward,
                    contentDescription = "Forward",
                    enabled = state.canGoForward,
                    onClick = onForward,
                )
                ToolbarIconButton(
                    icon = Icons.Default.Refresh,
                    contentDescription = "Reload",
                    enabled = true,
                    onClick = onReload,
                )
                AddressBar(
                    url = url,
                    onUrlChange = onUrlChange,
                    onGo = onGo,
                    modifier = Modifier.weight(1f),
                )
            }
            HorizontalDivider(color = AiTheme.colors.border)
        }
    }
}

/**
 * The tint uses the same enabled flag as the button, so a disabled Back or Forward also looks
 * dimmed.
 */
@Composable
private fun ToolbarIconButton(
    icon: ImageVector,
    contentDescription: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    IconButton(onClick = onClick, enabled = enabled) {
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            tint = if (enabled) AiTheme.colors.textSecondary else AiTheme.colors.textDisabled,
        )
    }
}

/**
 * Keeps its own focus flag, fed by onFocusChanged, and uses it only to switch the border between
 * borderFocus and border. Pressing the keyboard's Go action calls onGo. singleLine keeps Enter
 * from adding a newline to the address.
 */
@Composable
private fun AddressBar(
    url: String,
    onUrlChange: (String) -> Unit,
    onGo: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = AiTheme.colors
    var focused by remember { mutableStateOf(false) }
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(AiRadius.sm),
        color = colors.panelAlt,
        border = BorderStroke(
            width = AiRadius.hairline,
            color = if (focused) colors.borderFocus else colors.border,
        ),
    ) {
        Box(
            modifier = Modifier.padding(horizontal = AiSpacing.md, vertical = AiSpacing.sm),
            contentAlignment = Alignment.CenterStart,
        ) {
            // Placeholder shown while the address is empty
            if (url.isEmpty()) {
                // Box stacks its children in order, so this hint is drawn under the empty text
                // field. It disappears as soon as url has any character.
                Text(
                    text = "http://localhost:3000",
                    color = colors.textTertiary,
                    style = AiTheme.type.code,
                )
            }
            // copy overrides only the color. Typed text therefore keeps the code style of the
            // placeholder but uses textPrimary in place of textTertiary.
            val textStyle = AiTheme.type.code.copy(color = colors.textPrimary)
            BasicTextField(
                value = url,
                onValueChange = onUrlChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .onFocusChanged { focused = it.isFocused },
                textStyle = textStyle,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                keyboardActions = KeyboardActions(onGo = { onGo() }),
                singleLine = true,
                cursorBrush = SolidColor(colors.accent),
            )
        }
    }
}
