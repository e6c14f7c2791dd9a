/*
 * Renders one capability report as a single card, top to bottom: a status row, a Backends section,
 * a Host section of key-value rows, and warning captions. The runtime and per-backend labels, pill
 * statuses and reasons come from BackendStatusText, and byte counts go through
 * TrainingFormat.bytes. Nothing is remembered between recompositions, so the panel always reflects
 * whatever report it is given. Optional fields are gathered with listOfNotNull and joined, and a
 * fixed phrase stands in when none of them is present.
 */
package com.seldaro.ai.ui.screens.training.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.seldaro.ai.training.CapabilityReport
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.KeyValueRow
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.screens.training.TrainingFormat
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.WizardLabels

/**
 * Shows a training capability report: runtime status, backends, host facts and
 * warnings, all derived from the typed report.
 */
@Composable
fun CapabilityPanel(
    report: CapabilityReport,
    modifier: Modifier = Modifier,
) {
    val c = AiTheme.colors
    PanelCard(
        modifier = modifier.fillMaxWidth(),
        title = hostTitle(report),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            // The pair's first element becomes the pill text and its second the pill's status, as
            // the StatusPill call below uses them.
            val kind = BackendStatusText.runtime(report)
            Row(
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                StatusPill(kind.first, kind.second)
                // A second pill appears only when the host reports a verification string. Hyphens
                // become spaces for display, and only the exact value "verified-on-hardware" is
                // shown as Success; any other string is shown as Warning.
                report.host.platformVerification?.let { verified ->
                    StatusPill(
                        verified.replace('-', ' '),
                        if (verified == "verified-on-hardware") AiStatus.Success else AiStatus.Warning,
                    )
                }
            }

            // Backends.
            SectionLabel("Backends")
            // With an empty list, this caption is the only thing under the label, because the
            // forEach below then draws nothing.
            if (report.backends.isEmpty()) {
                Text(
                    "The host reported no training backends.",
                    style = AiTheme.type.caption,
                    color = c.textSecondary,
                )
            }
            report.backends.forEach { backend ->
                Column(
                    verticalArrangement = Arrangement.spacedBy(AiSpacing.xs),
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("ai.training.capability.backend.${backend.id}"),
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            WizardLabels.backend(backend.id),
                            style = AiTheme.type.bodyStrong,
                            color = c.textPrimary,
                        )
                        StatusPill(BackendStatusText.label(backend), BackendStatusText.status(backend))
                        // The profile caption is added only when the backend has one.
                        backend.profile?.let {
                            Text(it, style = AiTheme.type.caption, color = c.textTertiary)
                        }
                    }
                    // The explanatory caption appears only when BackendStatusText.reason returns a
                    // non-null string for this backend.
                    BackendStatusText.reason(backend)?.let {
                        Text(it, style = AiTheme.type.caption, color = c.textSecondary)
                    }
                }
            }

            // Host facts.
            SectionLabel("Host")
            report.accelerators.forEach { accelerator ->
                KeyValueRow(
                    key = accelerator.kind.uppercase(),
                    value = buildString {
                        // Missing parts are skipped rather than shown as blanks. For example, a
                        // name of "RTX", computeCapability 8.6 and no driver give "RTX · cc 8.6".
                        // If all three are null, the row reads "unknown device".
                        append(listOfNotNull(
                            accelerator.name,
                            accelerator.computeCapability?.let { "cc $it" },
                            accelerator.driver?.let { "driver $it" },
                        ).joinToString(" · ").ifEmpty { "unknown device" })
                    },
                )
            }
            KeyValueRow(
                key = "Memory",
                value = buildString {
                    append(TrainingFormat.bytes(report.memory.availableBytes))
                    append(" free of ")
                    append(TrainingFormat.bytes(report.memory.totalBytes))
                    // The flag is nullable, so only an explicit true adds "(unified)"; both null
                    // and false add nothing.
                    if (report.memory.unified == true) append(" (unified)")
                    report.memory.reserveBytes?.let {
                        append(" · reserve ").append(TrainingFormat.bytes(it))
                    }
                    report.memory.guard?.let { append(" · guard ").append(it) }
                },
            )
            KeyValueRow("Disk free", TrainingFormat.bytes(report.disk.freeBytes))
            // When a holder is present, it is described by whichever of job, user and pid are
            // known, for example "held by job 7, pid 42". A holder with none of these reads "held
            // by another process". With no holder, the row reads "free", and " (per-user scope)"
            // is added only when shared is exactly false.
            KeyValueRow(
                key = "GPU lease",
                value = report.gpuLease.heldBy?.let { holder ->
                    "held by " + listOfNotNull(
                        holder.job?.let { "job $it" },
                        holder.user?.let { "user $it" },
                        holder.holderPid?.let { "pid $it" },
                    ).joinToString(", ").ifEmpty { "another process" }
                } ?: "free${if (report.gpuLease.shared == false) " (per-user scope)" else ""}",
            )
            // The row exists only when the report has a llama section. The reason, or "not set
            // up", is shown only when tag, variant, device and verified are all null.
            report.llama?.let {
                KeyValueRow(
                    key = "llama.cpp",
                    value = listOfNotNull(
                        it.tag, it.variant, it.device,
                        it.verified?.let { v -> if (v) "verified" else "unverified" },
                    ).joinToString(" · ").ifEmpty { it.reason ?: "not set up" },
                )
            }

            // Warnings, each followed by its hint when present.
            report.warnings.forEach { warning ->
                Text(
                    listOfNotNull(warning.message, warning.hint).joinToString(" — "),
                    style = AiTheme.type.caption,
                    color = c.warning.fg,
                )
            }
        }
    }
}

/**
 * Null parts are dropped before joining. For example, a missing name with os "linux" and arch
 * "x86_64" gives "linux · x86_64", and all three null gives "Training host".
 */
private fun hostTitle(report: CapabilityReport): String =
    listOfNotNull(report.host.name, report.host.os, report.host.arch).joinToString(" · ")
        .ifEmpty { "Training host" }
