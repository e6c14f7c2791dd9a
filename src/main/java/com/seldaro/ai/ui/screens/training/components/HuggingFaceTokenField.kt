/*
 * Renders the Hugging Face token panel in one of three mutually exclusive modes, checked in order:
 * a remote target shows a copyable env-file line, missing storage shows an environment-variable
 * hint, and otherwise a local editor appears. The editor reads the stored token under the key
 * "huggingface_token", derives an HfTokenStatus from it and the environmentHas check, and offers
 * save and clear actions. Save and clear bump a revision counter, which forces the stored token to
 * be read again; that new token in turn recomputes the status. The gated flag only changes the
 * heading wording and colour, and the status pill colour when nothing is set.
 */
package com.seldaro.ai.ui.screens.training.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.CopyableField
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.HuggingFaceTokenRules

/**
 * The Hugging Face token entry.
 *
 * Without a [remoteTarget], the token is stored locally and handed to the trainer only as its
 * `HF_TOKEN` (never the spec). With a [remoteTarget], secrets never travel over the API, so this
 * app cannot set that host's token; the panel instead shows the exact line to add to the service
 * env file, with a copy button.
 *
 * Credential entry is only offered when [storage] is present.
 */
@Composable
fun HuggingFaceTokenField(
    storage: CredentialStorage?,
    environmentHas: (String) -> Boolean,
    modifier: Modifier = Modifier,
    remoteTarget: String? = null,
    gated: Boolean = false,
) {
    // Read once per composition and shared by every Text and Icon below.
    val colors = AiTheme.colors
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
    ) {
        // When gated, this heading switches to warning text in the warning foreground colour, so
        // the requirement stands out even before the status pill is read.
        Text(
            text =
                if (gated) {
                    "This base is gated: the training host needs a Hugging Face token."
                } else {
                    "Hugging Face token (for gated bases)"
                },
            style = AiTheme.type.bodyStrong,
            color = if (gated) colors.warning.fg else colors.textPrimary,
        )

        // The remote case is tested before storage, so a present storage is ignored whenever
        // remoteTarget is non-null and no local token can be edited.
        if (remoteTarget != null) {
            Text(
                text =
                    "Secrets never travel over the API, so this app cannot set $remoteTarget's token. " +
                        "Add this line to ~/.config/seldaro/seldaro.env on $remoteTarget and restart the " +
                        "service (systemctl --user restart seldaro), or run `seldaro auth hf-token` " +
                        "there:",
                style = AiTheme.type.caption,
                color = colors.textSecondary,
            )
            // The line comes from HuggingFaceTokenRules rather than this file, and the copy button
            // lets the user paste it on the remote host.
            CopyableField(
                value = HuggingFaceTokenRules.envFileLine(),
                modifier = Modifier.fillMaxWidth().testTag("ai.training.hfToken.envLine"),
            )
        } else if (storage == null) {
            // Reached only with no remote target and no storage, so the panel offers no input at
            // all.
            Text(
                text = "Secure credential storage is not available here; set HUGGINGFACE_TOKEN in " + "the environment instead.",
                style = AiTheme.type.caption,
                color = colors.textSecondary,
            )
        } else {
            // Bumped after every save or clear so the stored token is read again.
            var revision by remember { mutableIntStateOf(0) }
            // Keyed on revision, so storage is read at first composition and again only after save
            // or clear; a change made to storage elsewhere is not picked up until one of these
            // runs.
            val token = remember(revision) { storage.get("huggingface_token") }
            // Keyed only on token, so a change in what environmentHas reports does not refresh the
            // status unless the stored token also changes.
            val status = remember(token) {
                HfTokenStatus.of(
                    stored = token,
                    environmentHas = environmentHas,
                )
            }
            // Holds unsaved input only; it is not tied to revision, so save and clear empty it
            // themselves.
            var text by remember { mutableStateOf("") }
            var visible by remember { mutableStateOf(false) }
            // Set only by save on rejected input and reset to null on any edit in the field.
            var error by remember { mutableStateOf<String?>(null) }

            Row(
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                StatusPill(
                    text = status.label,
                    status =
                    when (status) {
                        // A stored token and an environment token both count as success; NOT_SET
                        // is shown as Warning when gated and Neutral otherwise, for example an
                        // ungated base with no token shows a neutral pill.
                        HfTokenStatus.STORED, HfTokenStatus.ENVIRONMENT -> AiStatus.Success
                        HfTokenStatus.NOT_SET -> {
                            if (gated) {
                                AiStatus.Warning
                            } else {
                                AiStatus.Neutral
                            }
                        }
                    },
                    modifier = Modifier.testTag("ai.training.hfToken.status"),
                )
                if (status == HfTokenStatus.ENVIRONMENT) {
                    // The wording depends on which variable was found: HUGGINGFACE_TOKEN outranks
                    // a stored token, while any other name returned here is outranked by a token
                    // saved in this panel.
                    val envName = HfTokenStatus.environmentName(environmentHas)
                    Text(
                        text =
                            if (envName == "HUGGINGFACE_TOKEN") {
                                "$envName is set in this app's environment and takes precedence over a " + "stored token."
                            } else {
                                "$envName is set in this app's environment; a token saved here would " +
                                    "take precedence."
                            },
                        style = AiTheme.type.caption,
                        color = colors.textSecondary,
                    )
                }
            }

            // Trims before validating, so "  hf_abc  " is checked and stored as "hf_abc". Rejected
            // input stays in the field with an error so it can be corrected; accepted input is
            // stored, the field is emptied, and revision is bumped so the token and status are
            // refreshed.
            fun save() {
                val trimmed = text.trim()
                if (!HuggingFaceTokenRules.looksLikeToken(trimmed)) {
                    error = "A Hugging Face access token starts with hf_ and has no spaces."
                } else {
                    storage.set("huggingface_token", trimmed)
                    text = ""
                    revision++
                }
            }
            // Deletes the stored token whatever the field holds, then bumps revision so the Clear
            // button disables and the status re-derives, possibly falling back to an environment
            // token.
            fun clear() {
                storage.delete("huggingface_token")
                text = ""
                revision++
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Any keystroke removes an earlier validation error, so the message never
                // describes text the user has since changed.
                OutlinedTextField(
                    value = text,
                    onValueChange = {
                        text = it
                        error = null
                    },
                    modifier = Modifier.weight(1f).testTag("ai.training.hfToken.field"),
                    singleLine = true,
                    visualTransformation = if (visible) {
                        // The eye button toggles visible; while it is false the token is masked
                        // with password dots.
                        VisualTransformation.None
                    } else {
                        PasswordVisualTransformation()
                    },
                    trailingIcon = {
                        IconButton(
                            onClick = { visible = !visible },
                            modifier = Modifier.size(28.dp),
                        ) {
                            Icon(
                                if (visible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                                contentDescription = if (visible) "Hide token" else "Show token",
                                tint = colors.textSecondary,
                                modifier = Modifier.size(16.dp),
                            )
                        }
                    },
                    placeholder = {
                        Text(
                            "hf_…",
                            style = AiTheme.type.body,
                            color = colors.textTertiary,
                        )
                    },
                    textStyle = AiTheme.type.body,
                )
                // Disabled for empty or whitespace-only input, so save is never called with text
                // that trims to nothing.
                SecondaryButton(
                    text = "Save",
                    onClick = ::save,
                    modifier = Modifier.testTag("ai.training.hfToken.save"),
                    enabled = text.isNotBlank(),
                    size = AiButtonSize.Compact,
                )
                // Enabled only when the token read at the last revision is non-blank, so an
                // environment-only token cannot be cleared here.
                GhostButton(
                    text = "Clear",
                    onClick = ::clear,
                    modifier = Modifier.testTag("ai.training.hfToken.clear"),
                    enabled = !token.isNullOrBlank(),
                    size = AiButtonSize.Compact,
                )
            }
            // The validation message appears below the input row in the danger colour, and only
            // while error is non-null.
            error?.let {
                Text(
                    it,
                    style = AiTheme.type.caption,
                    color = colors.danger.fg,
                )
            }
            // This footnote is shown only in the local-storage mode, under the input row.
            Text(
                text =
                    "Stored encrypted on this machine and handed to the trainer only as its " + "HF_TOKEN; never written to the spec.",
                style = AiTheme.type.caption,
                color = colors.textTertiary,
            )
        }
    }
}
