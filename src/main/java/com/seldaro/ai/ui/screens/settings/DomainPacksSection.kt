/*
 * Renders the settings section that lists every registered domain pack as a card with an enable
 * switch, tool summary, API key editor and gateway scope pills. DomainPacksSection pulls the
 * registry, activation and credential storage from Koin and collects the pack list and enabled id
 * set as Compose state, so the cards recompose whenever either emits. Each card delegates toggles
 * to PackActivation and key edits to PackCredentialField, which reads and writes CredentialStorage
 * directly under the manifest's credentialKey.
 */
package com.seldaro.ai.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.seldaro.ai.packs.DomainPackManifest
import com.seldaro.ai.packs.PackActivation
import com.seldaro.ai.packs.PackRegistry
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import kotlinx.coroutines.delay
import org.koin.compose.koinInject

/**
 * Domain packs: one card per registered pack manifest with an enable toggle, the pack's
 * API key field, and the gateway scopes the pack uses.
 */
@Composable
fun DomainPacksSection(modifier: Modifier = Modifier) {
    val registry = koinInject<PackRegistry>()
    val activation = koinInject<PackActivation>()
    val storage = koinInject<CredentialStorage>()
    // Recomposes the list whenever the registry publishes a new pack list; an empty list renders
    // an empty column.
    val packs by registry.packs.collectAsState()
    // The switches read their checked value from this set, not from local state, so a toggle only
    // visibly flips once activation publishes the updated set.
    val enabledIds by activation.enabledPackIds.collectAsState()

    // Load the enabled pack set from settings once when the section is shown.
    LaunchedEffect(Unit) { activation.syncFromSettings() }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.lg),
    ) {
        // One card per manifest, in the order the registry emits them.
        for (manifest in packs) {
            // The lambda captures this iteration's manifest, so each switch enables or disables
            // only its own pack id.
            DomainPackCard(
                manifest = manifest,
                enabled = manifest.id in enabledIds,
                onEnabledChange = {
                    activation.setEnabled(manifest.id, it)
                    Logger.i("SettingsScreen", "Domain pack '${manifest.id}' ${if (it) "enabled" else "disabled"}")
                },
                storage = storage,
            )
        }
    }
}

@Composable
private fun DomainPackCard(
    manifest: DomainPackManifest,
    enabled: Boolean,
    onEnabledChange: (Boolean) -> Unit,
    storage: CredentialStorage,
) {
    // Counts tools that are not read-only; for example 5 tools with 2 read-only gives 3 mutating.
    val mutatingCount = manifest.tools.count { !it.readOnly }
    PanelCard(
        modifier = Modifier.fillMaxWidth(),
        title = "${manifest.displayName} Pack",
        titleTrailing = {
            if (enabled) StatusPill("Enabled", AiStatus.Success)
            Switch(checked = enabled, onCheckedChange = onEnabledChange)
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
            Text(manifest.description, style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
            // With 5 tools, domain "crm" and 3 mutating this begins "5 tools (crm_*) • 3
            // mutating"; the trailing if-expression appends " • built-in" only for built-in packs.
            Text(
                "${manifest.tools.size} tools (${manifest.domain}_*) • $mutatingCount mutating — mutating " +
                    "calls require your approval, like file writes. v${manifest.version}" +
                    if (manifest.isBuiltin) " • built-in" else "",
                style = AiTheme.type.codeSmall,
                color = AiTheme.colors.textTertiary,
            )
            HorizontalDivider(color = AiTheme.colors.borderSubtle)

            PackCredentialField(manifest, storage)

            // The whole scope block, heading included, is omitted when the manifest lists no
            // scopes.
            if (manifest.requiredScopes.isNotEmpty()) {
                Text(
                    "Gateway scopes used by this pack — mint your key with only the ones you want the agent to have:",
                    style = AiTheme.type.caption,
                    color = AiTheme.colors.textSecondary,
                )
                // Lays scopes out three per row; 7 scopes give rows of 3, 3 and 1.
                for (chunk in manifest.requiredScopes.chunked(3)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                        for (scope in chunk) {
                            // Scopes starting with "WRITE" get the warning tone, every other scope
                            // is neutral.
                            StatusPill(
                                scope,
                                if (scope.startsWith("WRITE")) AiStatus.Warning else AiStatus.Neutral,
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun PackCredentialField(
    manifest: DomainPackManifest,
    storage: CredentialStorage,
) {
    val key = manifest.credentialKey
    // Seeded once per credentialKey from storage, with a missing value shown as an empty field;
    // edits stay local until Save is pressed.
    var text by remember(key) { mutableStateOf(storage.get(key) ?: "") }
    // Not keyed on the credential key, so reveal and saved carry over if the same field is reused
    // for another key.
    var reveal by remember { mutableStateOf(false) }
    var saved by remember { mutableStateOf(false) }

    // Hide the "Saved" confirmation again after two seconds.
    LaunchedEffect(saved) {
        // The effect restarts only when saved changes; pressing Save again while the confirmation
        // is already shown leaves saved true, so the first timer keeps running and hides it on
        // schedule.
        if (saved) {
            delay(2_000)
            saved = false
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
        Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
            Text("API key", style = AiTheme.type.bodyStrong, color = AiTheme.colors.textPrimary)
            // Reads storage during composition rather than the text field, so the pill reflects
            // what is actually stored; it updates on the recomposition that setting saved
            // triggers.
            if (!storage.get(key).isNullOrBlank()) StatusPill("Configured", AiStatus.Success)
            else StatusPill("Not configured", AiStatus.Neutral)
            if (saved) {
                Text("Saved", style = AiTheme.type.caption, color = AiTheme.colors.success.fg)
            }
        }
        // Built from manifest fields, so the endpoint, header name and storage key shown always
        // match the pack's own manifest.
        Text(
            "Minted on your server (POST ${manifest.baseUrlKey}/keys) and sent as the " +
                "${manifest.authHeader} header. Stored locally as '${manifest.credentialKey}' — never synced.",
            style = AiTheme.type.caption,
            color = AiTheme.colors.textSecondary,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
            // Masked with PasswordVisualTransformation unless reveal is on; the icon button only
            // flips reveal and never touches the stored value.
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier.weight(1f),
                textStyle = AiTheme.type.body,
                placeholder = { Text("Paste key") },
                trailingIcon = {
                    IconButton(onClick = { reveal = !reveal }, modifier = Modifier.size(28.dp)) {
                        Icon(
                            imageVector = if (reveal) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                            contentDescription = if (reveal) "Hide key" else "Show key",
                            modifier = Modifier.size(16.dp),
                            tint = AiTheme.colors.textSecondary,
                        )
                    }
                },
                visualTransformation = if (reveal) VisualTransformation.None else PasswordVisualTransformation(),
                singleLine = true,
            )
            // Stores the trimmed text, or deletes the entry when it is blank so the pill returns
            // to "Not configured" instead of keeping an empty key; the field itself keeps the
            // untrimmed text, and the log line records only the pack id, not the key.
            SecondaryButton(
                text = "Save",
                onClick = {
                    val v = text.trim()
                    if (v.isBlank()) storage.delete(manifest.credentialKey) else storage.set(manifest.credentialKey, v)
                    saved = true
                    Logger.i("SettingsScreen", "Domain pack '${manifest.id}' credential updated")
                },
                size = AiButtonSize.Compact,
            )
        }
    }
}
