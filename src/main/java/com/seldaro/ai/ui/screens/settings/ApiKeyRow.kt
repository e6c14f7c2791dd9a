/*
 * Renders settings rows for AI providers: ApiKeyRow lets the user type, mask or reveal, save and
 * test one provider's key, while SubscriptionProviderRow just shows sign-in state for a provider
 * that takes no key. ApiKeyRow holds no key data of its own: the parent owns the key string,
 * status, save timestamp and test result, passes them in, and receives edits through onKeyChange
 * and actions through onSave and onTest. Its own state is two reveal toggles and a short-lived
 * "Saved" flag driven by status changes. Everything under the field is recomputed from the
 * parameters on each composition.
 */
package com.seldaro.ai.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.RemoveRedEye
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiPalette
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.ApiKeyStatus
import com.seldaro.ai.viewmodel.TestResult
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.delay

/**
 * One API-key entry row. The typed value is handed to [onKeyChange] and the
 * Save button invokes [onSave].
 *
 *  - Default state is TYPED + MASKED ([PasswordVisualTransformation]).
 *  - Eye-toggle IconButton switches to plain text.
 *  - Empty → no peek icon. A "Saved" label appears for 2 s when the parent
 *    flips status to VALID.
 *  - Optional last-saved timestamp and last-test result below the field.
 */
@Composable
fun ApiKeyRow(
    spec: ProviderSpec,
    key: String,
    onKeyChange: (String) -> Unit,
    onSave: () -> Unit,
    /** Live status for this provider (drives the Valid/Invalid/Validating… pill). */
    status: ApiKeyStatus = ApiKeyStatus.UNKNOWN,
    /** Invoked by the "Test" action. Null hides the "Test" action. */
    onTest: (() -> Unit)? = null,
    /** Inject a timestamp if the parent stores one; otherwise nothing is shown. */
    lastSavedAt: Long? = null,
    /** Result of the most recent test; null shows nothing. */
    testResult: TestResult? = null,
) {
    // Remembered per row and false at first, so the field opens masked. Masking is display-only:
    // onKeyChange always receives the real text.
    var showKey by remember { mutableStateOf(false) }
    // Independent of showKey, so the suffix can be peeked while the full field stays masked.
    var peek by remember { mutableStateOf(false) }

    // "Saved" label shown for 2 s when status flips to VALID.
    var saveJustSucceeded by remember { mutableStateOf(false) }
    // Keyed on status, so the effect restarts whenever status changes and also runs once on entry.
    // A row that first appears already VALID briefly shows "Saved". The flag follows status alone,
    // so any change into VALID shows it, whatever caused it.
    LaunchedEffect(status) {
        if (status == ApiKeyStatus.VALID) {
            saveJustSucceeded = true
            delay(2000)
            saveJustSucceeded = false
        }
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AiSpacing.lg, vertical = AiSpacing.sm),
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.md),
        verticalAlignment = Alignment.Top,
    ) {
        // Decorative icon with no content description, so accessibility services skip it. Its tint
        // comes from the provider id.
        Icon(
            imageVector = spec.icon,
            contentDescription = null,
            tint = AiPalette.provider(spec.id),
            modifier = Modifier
                .size(24.dp)
                .padding(top = AiSpacing.xs),
        )
        // weight(1f) gives this column all the width left after the 24 dp icon and the row
        // spacing.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        ) {
            // Provider name + status pill on the same line.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                Text(spec.displayName, color = AiTheme.colors.textPrimary, style = AiTheme.type.bodyStrong)
                // Picks one pill per status. UNKNOWN draws nothing, so a fresh row shows only the
                // name.
                when (status) {
                    ApiKeyStatus.VALID -> StatusPill("Valid", AiStatus.Success)
                    ApiKeyStatus.INVALID -> StatusPill("Invalid", AiStatus.Danger)
                    ApiKeyStatus.CHECKING -> StatusPill("Validating…", AiStatus.Info, pulse = true)
                    ApiKeyStatus.UNKNOWN -> Unit
                }
                if (saveJustSucceeded) {
                    Text("Saved", color = AiTheme.colors.success.fg, style = AiTheme.type.caption)
                }
            }

            // Key field + save / test actions.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                // weight(1f) lets the field fill the width left after Save and the optional Test
                // button.
                OutlinedTextField(
                    value = key,
                    onValueChange = onKeyChange,
                    placeholder = { Text(spec.placeholder, color = AiTheme.colors.textTertiary, style = AiTheme.type.body) },
                    singleLine = true,
                    visualTransformation = if (showKey) VisualTransformation.None else PasswordVisualTransformation(),
                    modifier = Modifier.weight(1f),
                    textStyle = AiTheme.type.body,
                    trailingIcon = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Peek-suffix toggle: last 8 chars as plain text.
                            if (key.isNotEmpty()) {
                                // The peek button appears only when there is text. Clearing the
                                // key does not reset peek, so the suffix shows again as soon as
                                // text is typed.
                                IconButton(onClick = { peek = !peek }, modifier = Modifier.size(28.dp)) {
                                    Icon(
                                        Icons.Default.RemoveRedEye,
                                        contentDescription = if (peek) "Hide peek" else "Peek last 8 characters",
                                        tint = AiTheme.colors.textSecondary,
                                        modifier = Modifier.size(16.dp),
                                    )
                                }
                            }
                            // Full-string reveal toggle.
                            IconButton(onClick = { showKey = !showKey }, modifier = Modifier.size(28.dp)) {
                                Icon(
                                    if (showKey) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                                    contentDescription = if (showKey) "Hide key" else "Show key",
                                    tint = AiTheme.colors.textSecondary,
                                    modifier = Modifier.size(16.dp),
                                )
                            }
                        }
                    },
                )
                // Save is never disabled, so onSave can fire with an empty or blank key. The
                // parent must handle that.
                SecondaryButton("Save", onClick = onSave, size = AiButtonSize.Compact)
                if (onTest != null) {
                    GhostButton(
                        "Test",
                        onClick = onTest,
                        enabled = key.isNotBlank() && status != ApiKeyStatus.CHECKING,
                        size = AiButtonSize.Compact,
                    )
                }
            }

            // Peek-suffix reveal
            if (peek && key.isNotEmpty()) {
                // For key "sk-abcdef123456" (15 chars) this shows "Last 8: …ef123456". A shorter
                // key is shown whole, which is what takeLast(8) would also return.
                Text(
                    text = "Last 8: …" + if (key.length >= 8) key.takeLast(8) else key,
                    color = AiTheme.colors.textSecondary,
                    style = AiTheme.type.codeSmall,
                )
            }

            // Last-saved relative timestamp.
            if (lastSavedAt != null) {
                // Computed only during composition, so the text does not tick forward on its own.
                // It changes only when something recomposes the row. A timestamp in the future
                // gives a negative value and falls into the first branch.
                val elapsedMs = Clock.System.now().toEpochMilliseconds() - lastSavedAt
                val savedText = when {
                    elapsedMs < 60_000 -> "Saved a few moments ago"
                    // Integer division rounds down: 150 000 ms shows "Saved 2m ago" and 3 599 999
                    // ms shows "Saved 59m ago".
                    elapsedMs < 3_600_000 -> "Saved ${elapsedMs / 60_000}m ago"
                    else -> {
                        // From one hour on, the absolute time is shown. Instant's string form is
                        // an ISO-8601 UTC timestamp, not local time.
                        val instant = Instant.fromEpochMilliseconds(lastSavedAt)
                        "Saved at $instant"
                    }
                }
                Text(savedText, color = AiTheme.colors.textTertiary, style = AiTheme.type.caption)
            }

            // Last-test result chip.
            when (testResult) {
                is TestResult.Success -> {
                    // A success shows only a pill. A new test result replaces it only when the
                    // parent passes a different testResult.
                    StatusPill("Connection OK", AiStatus.Success)
                }
                is TestResult.Failure -> {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
                        Icon(
                            Icons.Default.Error,
                            contentDescription = "Connection failed",
                            tint = AiTheme.colors.danger.fg,
                            modifier = Modifier.size(14.dp),
                        )
                        // The failure reason is shown verbatim, so its wording and length come
                        // entirely from whoever builds the TestResult.
                        Text(testResult.reason, color = AiTheme.colors.danger.fg, style = AiTheme.type.caption)
                    }
                }
                // No test yet, or a cleared result, draws nothing.
                null -> Unit
            }
        }
    }
}

/**
 * Display-only row with no callbacks: the signedIn flag alone switches both the pill and the
 * caption text.
 */
@Composable
fun SubscriptionProviderRow(
    name: String,
    icon: ImageVector,
    iconColor: Color,
    signedIn: Boolean,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AiSpacing.lg, vertical = AiSpacing.md),
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.md),
        verticalAlignment = Alignment.Top,
    ) {
        // Unlike ApiKeyRow's icon, this one has no top padding, and its tint comes from the caller
        // rather than a provider id.
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = iconColor,
            modifier = Modifier.size(24.dp),
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AiSpacing.xs),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            ) {
                Text(name, color = AiTheme.colors.textPrimary, style = AiTheme.type.bodyStrong)
                // Only the signed-in case gets a pill. The signed-out state is explained by the
                // caption alone.
                if (signedIn) {
                    StatusPill("Signed in", AiStatus.Success)
                }
            }
            // The caption tells the user whether they are already signed in or where to sign in.
            // Neither branch offers a key field, because these providers need none.
            Text(
                text = if (signedIn) {
                    "Signed in via Acme • Subscription required for this provider."
                } else {
                    "Sign in via the Acme account screen to use this provider — no separate API key needed."
                },
                color = AiTheme.colors.textSecondary,
                style = AiTheme.type.caption,
            )
        }
    }
}
