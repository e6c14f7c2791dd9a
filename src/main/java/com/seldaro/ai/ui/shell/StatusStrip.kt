/*
 * Builds the shell's bottom status strip, an optional training-job pill, a dismissible incident
 * banner and a vertical hairline from a ServerHealthSnapshot. ServerStatusStrip reduces three
 * services (MCP, Local API and one engine entry) to colored dots, a one-line summary and a hover
 * tooltip. ServiceDot maps each ServerState to a color and pulses only the Starting state.
 * IncidentBanner looks only at the MCP and Local API fields and stays hidden once the user
 * dismisses the current failure. It offers a restart through ServerControl when that is supported.
 */
package com.seldaro.ai.ui.shell

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.seldaro.ai.platform.ServerControl
import com.seldaro.ai.platform.ServerHealthSnapshot
import com.seldaro.ai.platform.ServerState
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.TrainingStripState
import kotlinx.coroutines.launch

/**
 * The status-only bottom strip. Shows every service's state as a colored dot (Engine is
 * labelled "Engine (llama-server)" while an external sidecar is attached) next to a one-line
 * summary. Hovering shows a tooltip summarizing each service's state.
 */
@Composable
fun ServerStatusStrip(
    snapshot: ServerHealthSnapshot,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    training: TrainingStripState? = null,
    onTrainingClick: (jobId: String) -> Unit = {},
) {
    val colors = AiTheme.colors
    // Only one engine entry is ever listed. Any sidecar state other than Unavailable replaces
    // engineProcess and its error. For example, sidecar Starting with engineProcess Running shows
    // a pulsing engine dot.
    val engineService = if (snapshot.llamaSidecar != ServerState.Unavailable) {
        Triple("Engine (llama-server)", snapshot.llamaSidecar, snapshot.llamaSidecarErrorMessage)
    } else {
        Triple("Engine", snapshot.engineProcess, snapshot.engineErrorMessage)
    }
    // This order sets the dots from left to right and the tooltip lines from top to bottom: MCP,
    // Local API, engine.
    val services = listOf(
        Triple("MCP", snapshot.mcpServer, snapshot.mcpErrorMessage),
        Triple("Local API", snapshot.localApiServer, snapshot.localApiErrorMessage),
        engineService,
    )

    // Reserved slot for a background training job's status.
    if (training != null) {
        // The slot is emitted before the TooltipBox, so it is outside both the tooltip and the
        // strip's click area. The click is forwarded only when jobId is non-null, so a null id
        // makes it a no-op.
        TrainingStatusSlot(
            state = training,
            onClick = { training.jobId?.let(onTrainingClick) },
        )
    }

    val anyFailed = services.any { it.second == ServerState.Failed }
    val anyStarting = services.any { it.second == ServerState.Starting }
    val allUnavailable = services.all { it.second == ServerState.Unavailable }
    // The branches are checked in order, so a failure outranks starting, which outranks
    // all-unavailable. For example, MCP Failed with Local API Starting gives "Service issue" in
    // the danger color. A mix of Running and Unavailable with nothing failed or starting falls to
    // "All systems normal".
    val (statusText, statusColor) = when {
        anyFailed -> "Service issue" to colors.danger.fg
        anyStarting -> "Starting…" to colors.textSecondary
        allUnavailable -> "Local services: desktop only" to colors.textSecondary
        else -> "All systems normal" to colors.textSecondary
    }
    // Each service gets one line. Error text is appended only for Failed with a non-null message,
    // giving "MCP: failed — <message>". A failure with a null message shows just "MCP: failed".
    val tooltipText = services.joinToString("\n") { (name, state, error) ->
        val detail = when (state) {
            ServerState.Running -> "running"
            ServerState.Starting -> "starting"
            ServerState.Failed -> "failed" + (error?.let { " — $it" } ?: "")
            ServerState.Unavailable -> "unavailable"
        }
        "$name: $detail"
    }

    val instantTooltip = TooltipDefaults.rememberTooltipPositionProvider(TooltipAnchorPosition.Above)
    TooltipBox(
        positionProvider = instantTooltip,
        tooltip = { PlainTooltip { Text(tooltipText, style = AiTheme.type.caption) } },
        state = rememberTooltipState(),
    ) {
        // The whole fixed-height row is the click target for onClick, including the dots and the
        // summary text.
        Row(
            modifier
                .fillMaxWidth()
                .height(28.dp)
                .clickable(onClick = onClick)
                .padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This branch is the only place the strip shows one dot instead of three.
            if (allUnavailable) {
                // A single greyed dot stands for all services when none is available.
                ServiceDot(ServerState.Unavailable)
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs), verticalAlignment = Alignment.Top) {
                    services.forEach { (_, state, _) ->
                        ServiceDot(state)
                    }
                }
            }

            Spacer(Modifier.width(AiSpacing.sm))
            Text(
                statusText,
                color = statusColor,
                style = AiTheme.type.caption,
                maxLines = 1,
            )
        }
    }
}

/**
 * Reserved slot showing a background training job's status as a pill; clicking it invokes
 * [onClick].
 */
@Composable
internal fun TrainingStatusSlot(
    state: TrainingStripState,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The test tag lets UI tests find this slot. Padding sits inside the clickable area, so the
    // padded margin also responds to clicks.
    Row(
        modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = AiSpacing.md, vertical = AiSpacing.xs)
            .testTag("ai.training.statusStrip"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each of the three tones maps one-to-one onto an AiStatus. The pulse flag is passed
        // through unchanged.
        StatusPill(
            text = state.text,
            status = when (state.tone) {
                TrainingStripState.Tone.INFO -> AiStatus.Info
                TrainingStripState.Tone.WARNING -> AiStatus.Warning
                TrainingStripState.Tone.DANGER -> AiStatus.Danger
            },
            pulse = state.pulse,
        )
    }
}

@Composable
private fun ServiceDot(state: ServerState) {
    val colors = AiTheme.colors
    // Unavailable uses the strong border color rather than a status color, so it reads as neutral
    // grey.
    val color = when (state) {
        ServerState.Running -> colors.success.fg
        ServerState.Starting -> colors.warning.fg
        ServerState.Failed -> colors.danger.fg
        ServerState.Unavailable -> colors.borderStrong
    }
    // The infinite transition is created only inside this branch, so it exists only while the
    // state is Starting. Alpha swings from 0.4 to 1 over 900 ms and back, a full cycle of 1.8 s.
    if (state == ServerState.Starting) {
        val transition = rememberInfiniteTransition()
        val alpha by transition.animateFloat(
            initialValue = 0.4f, targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(900, easing = LinearEasing), RepeatMode.Reverse),
        )
        Box(Modifier.size(6.dp).alpha(alpha).clip(CircleShape).background(color))
    } else {
        Box(Modifier.size(6.dp).clip(CircleShape).background(color))
    }
}

/**
 * Incident banner shown while the MCP server or the Local API has failed. Dismissal is keyed on
 * the server/error fields of the [ServerHealthSnapshot], so the banner reappears only when
 * something about the failure changes.
 */
@Composable
fun IncidentBanner(
    snapshot: ServerHealthSnapshot,
    serverControl: ServerControl,
    modifier: Modifier = Modifier,
) {
    val colors = AiTheme.colors
    // Engine and sidecar states play no part here. An engine failure alone never shows the banner.
    val anyFailed = snapshot.mcpServer == ServerState.Failed || snapshot.localApiServer == ServerState.Failed
    // The four fields are joined with "|", and null messages become the text "null". A change in
    // any field, such as a new error message, yields a different string, which no longer matches
    // the dismissed one.
    val signature = listOf(snapshot.mcpServer, snapshot.mcpErrorMessage, snapshot.localApiServer, snapshot.localApiErrorMessage).joinToString("|")
    // Keying remember on anyFailed resets the dismissal to null whenever the failure clears or
    // returns. After a recovery, the same error shows the banner again.
    var dismissedSignature by remember(anyFailed) { mutableStateOf<String?>(null) }
    val visible = anyFailed && dismissedSignature != signature
    val scope = rememberCoroutineScope()

    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = expandVertically(tween(150)) + fadeIn(tween(150)),
        exit = shrinkVertically(tween(120)) + fadeOut(tween(80)),
    ) {
        // MCP takes precedence: when both services have failed, only the MCP message is shown. A
        // null message falls back to pointing at Logs & Diagnostics.
        val message = if (snapshot.mcpServer == ServerState.Failed) {
            "MCP server failed — " + (snapshot.mcpErrorMessage ?: "see Logs & Diagnostics")
        } else {
            "Local API failed — " + (snapshot.localApiErrorMessage ?: "see Logs & Diagnostics")
        }
        Column {
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(colors.danger.bg)
                    .padding(horizontal = AiSpacing.md, vertical = AiSpacing.xs),
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Default.ErrorOutline, null, Modifier.size(14.dp), tint = colors.danger.fg)
                Text(
                    message,
                    modifier = Modifier.weight(1f),
                    color = colors.textPrimary,
                    style = AiTheme.type.caption,
                    maxLines = 1,
                )
                // Retry appears only when supportsRestart is true. restartAll runs in the scope
                // remembered by IncidentBanner, which is cancelled if IncidentBanner leaves
                // composition.
                if (serverControl.supportsRestart) {
                    GhostButton(
                        text = "Retry",
                        onClick = { scope.launch { serverControl.restartAll() } },
                        size = AiButtonSize.Compact,
                    )
                }
                // The current signature is stored here. The banner stays hidden until a watched
                // field changes or the failure clears and recurs.
                IconButton(onClick = { dismissedSignature = signature }) {
                    Icon(Icons.Default.Close, "Dismiss", Modifier.size(13.dp), tint = colors.textSecondary)
                }
            }
            HorizontalDivider(thickness = 1.dp, color = colors.danger.border)
        }
    }
}

/** Vertical 1dp hairline divider. */
@Composable
fun ShellHairline(modifier: Modifier = Modifier) {
    // Only the width is fixed here, so the line's height must come from the caller's modifier.
    Box(modifier.width(1.dp).background(AiTheme.colors.border))
}
