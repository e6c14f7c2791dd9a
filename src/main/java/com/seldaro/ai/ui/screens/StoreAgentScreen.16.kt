package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Science
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldaro.ai.commerce.CommerceAgentPolicy
import com.seldaro.ai.commerce.CommerceAgentService
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readEnabled(s: MutableState<Boolean>) = s.value
private fun setEnabled(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun readField1(s: MutableState<String>) = s.value
private fun readField2(s: MutableState<String>) = s.value
private fun readField3(s: MutableState<String>) = s.value
private fun readField4(s: MutableState<String>) = s.value
private fun readField5(s: MutableState<String>) = s.value
private fun readCap(s: MutableState<String>) = s.value
private fun readTags(s: MutableState<Set<String>>) = s.value
private fun readBusy(s: MutableState<Boolean>) = s.value
private fun setBusy(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun readMessage(s: MutableState<String?>) = s.value

/**
 * Reads every field's current value into one policy. The confidence floor falls back to 0 for
 * empty or non-numeric text and is clamped to 0..100, so "150" becomes 100 and "abc" becomes 0.
 */
private fun buildPolicy(
    enabled: MutableState<Boolean>,
    f1: MutableState<String>,
    f2: MutableState<String>,
    f3: MutableState<String>,
    f4: MutableState<String>,
    f5: MutableState<String>,
    cap: MutableState<String>,
    tags: MutableState<Set<String>>,
): CommerceAgentPolicy = CommerceAgentPolicy(
    enabled = readEnabled(enabled),
    creditCapMinor = minorValue(readField1(f1)),
    monthlyCapMinor = minorValue(readField2(f2)),
    perOrderCapMinor = minorValue(readField3(f3)),
    budgetPerRunMinor = minorValue(readField4(f4)),
    confidenceFloor = readCap(cap).toIntOrNull()?.coerceIn(0, 100) ?: 0,
    perItemCapMinor = minorValue(readField5(f5)),
    allowedTags = readTags(tags),
)

/**
 * Set semantics keep tags unique. Adding a tag already present, or removing one that is absent,
 * leaves the set unchanged.
 */
private fun toggleTag(tag: String, tags: MutableState<Set<String>>, include: Boolean) =
    setTags(
        tags,
        if (include) readTags(tags) + tag else readTags(tags) - tag,
    )

private fun startPreview(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    service: CommerceAgentService,
    enabled: MutableState<Boolean>,
    f1: MutableState<String>,
    f2: MutableState<String>,
    f3: MutableState<String>,
    f4: MutableState<String>,
    f5: MutableState<String>,
    cap: MutableState<String>,
    tags: MutableState<Set<String>>,
) {
    // Busy is raised and the old message cleared before launching, so the screen shows the new
    // state at once. Busy drops only after updatePolicy returns.
    setBusy(busy, true)
    setMessage(message, null)
    scope.launch {
        // The policy is built inside the coroutine, so the field values are read when it runs, not
        // at the moment of the tap.
        val policy = buildPolicy(enabled, f1, f2, f3, f4, f5, cap, tags)
        service.updatePolicy(policy)
        setBusy(busy, false)
    }
}

// ─── Dry run ───────────────────────────────────────────────────────────────────
//
// Two previews, a backward replay and a forward what-if, neither of which spends anything.

/** A money field. Keeps only digits and decimal points, up to 12 characters. */
@Composable
private fun CurrencyField(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    helper: String,
) = OutlinedTextField(
        value = value,
        onValueChange = { input ->
            onChange(input.filter { it.isDigit() || it == '.' }.take(12))
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        prefix = { Text("$") },
        supportingText = { Text(helper, style = AiTheme.type.caption) },
        singleLine = true,
    )

/**
 * Both previews get the same service and sit under one heading and notice.
 */
@Composable
private fun DryRunCard(service: CommerceAgentService) {
    PanelCard(padding = PaddingValues(AiSpacing.lg)) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.lg)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                // The icon has no content description because the heading text beside it already
                // says what the card is.
                Icon(
                    Icons.Default.Science,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = AiTheme.colors.accent,
                )
                // The weight lets the heading take the rest of the row's width after the icon.
                Text(
                    "Preview this policy",
                    modifier = Modifier.weight(1f),
                    color = AiTheme.colors.textPrimary,
                    style = AiTheme.type.heading,
                )
            }
            Text(
                "Dry run — no money moves and no agent runs. Edit and re-save the policy first to preview a change.",
                color = AiTheme.colors.textSecondary,
                style = AiTheme.type.caption,
            )

            BackwardReplaySection(service)

            ForwardWhatIfSection(service)
        }
    }
}
