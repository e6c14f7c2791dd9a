/*
 * Shows stored agent runs as a clickable list beside a details panel and a form that submits a new
 * run. AgentRunsScreen loads the list from the store once per store, and builds an
 * AgentRunsItemContent that draws each row through AgentRunRow. A row click re-reads that run from
 * the store on the screen's coroutine scope and writes it into the shared selectedRunState. The
 * right column reads that state to show the details card. The form hands its four fields to the
 * submitter and shows the outcome in a caption under the fields.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.ai.agent.AgentRunStore
import com.seldaro.ai.agent.ComputeAgentSubmitter
import com.seldaro.ai.db.AgentRunRecord
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.EmptyState
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.screens.dashboard.relativeTime
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ui.component.premium.seldaroPress
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Agent run history from [store], with one run's details, and a form that sends a headless run
 * (or a recurring schedule) to Seldaro Compute through [submitter].
 */
@Composable
fun AgentRunsScreen(store: AgentRunStore, submitter: ComputeAgentSubmitter) {
    // Scope is tied to this composition, so loads and submissions launched from it are cancelled
    // when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Only the LaunchedEffect below assigns this, so the list reflects the store as read when the
    // effect last ran. It starts empty, which shows the empty state until the first load returns.
    var runs by remember { mutableStateOf<List<AgentRunRecord>>(emptyList()) }
    // Kept as a MutableState object, not only a delegate, so it can be handed to
    // AgentRunsItemContent, which writes it from row clicks. selectedRun below delegates to this
    // same state.
    val selectedRunState = remember { mutableStateOf<AgentRunRecord?>(null) }
    var selectedRun by selectedRunState
    var prompt by remember { mutableStateOf("") }
    var repoUrl by remember { mutableStateOf("") }
    var model by remember { mutableStateOf("") }
    // A blank schedule means a one-off job. Any non-blank text makes the button create a schedule
    // instead.
    var schedule by remember { mutableStateOf("") }
    // True while a submission is in flight. It disables the button and shows its loading state, so
    // a second tap cannot start another submission.
    var submitting by remember { mutableStateOf(false) }
    // Null hides the result caption. Once set, it stays until the next submission finishes.
    var submitMessage by remember { mutableStateOf<String?>(null) }
    // Keyed on store, so passing a different store re-runs the load and replaces the whole list.
    LaunchedEffect(store) { runs = store.list() }
    // Read once per recomposition and shared by every row. Relative times therefore change only
    // when the screen recomposes.
    val now = Clock.System.now().toEpochMilliseconds()

    Row(Modifier.fillMaxSize().padding(AiSpacing.lg), horizontalArrangement = Arrangement.spacedBy(AiSpacing.lg)) {
        Column(Modifier.weight(1f).fillMaxHeight()) {
            PageHeader(title = "Agent runs", subtitle = "Every agent run, newest first.")
            Spacer(Modifier.height(AiSpacing.md))
            if (runs.isEmpty()) {
                EmptyState(title = "No agent runs yet", description = "Runs appear here when the agent finishes a task.")
            } else {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
                    // Rebuilt whenever this content recomposes, so it always captures the current
                    // runs list and now.
                    val row = AgentRunsItemContent(runs, now, scope, store, selectedRunState)
                    // Keying by run id lets each row keep its remembered click handler across list
                    // changes. LazyColumn rejects duplicate keys, so ids must be unique within
                    // runs.
                    items(runs.size, key = { runs[it].id }) { row.invoke(this, it) }
                }
            }
        }
        Column(
            Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(AiSpacing.md),
        ) {
            // The details card exists only while a run is selected. Close clears the selection and
            // the card disappears.
            selectedRun?.let { run ->
                PanelCard(title = run.title) {
                    Text("Status: ${run.status}", style = AiTheme.type.body, color = AiTheme.colors.textPrimary)
                    Text("Model: ${run.model} (${run.providerId})", style = AiTheme.type.body, color = AiTheme.colors.textSecondary)
                    Text("Tokens: ${run.inputTokens} in · ${run.outputTokens} out", style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
                    Text("Edits: ${run.editCount}", style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
                    Text(run.prompt, style = AiTheme.type.code, color = AiTheme.colors.textPrimary)
                    GhostButton(text = "Close", onClick = { selectedRun = null })
                }
            }
            PanelCard(title = "Run on Seldaro Compute") {
                OutlinedTextField(prompt, { prompt = it }, label = { Text("Prompt") }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(repoUrl, { repoUrl = it }, label = { Text("Repository URL") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                OutlinedTextField(model, { model = it }, label = { Text("Model") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                OutlinedTextField(schedule, { schedule = it }, label = { Text("Cron schedule (optional)") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                submitMessage?.let { Text(it, style = AiTheme.type.caption, color = AiTheme.colors.textSecondary) }
                PrimaryButton(
                    text = if (schedule.isBlank()) "Submit job" else "Create schedule",
                    loading = submitting,
                    enabled = !submitting,
                    onClick = {
                        submitting = true
                        scope.launch {
                            // A blank schedule is passed as null. The returned Result sets the
                            // caption: on success it is "Submitted", then the kind's enum name in
                            // lower case, then the id. On failure it is the exception message, or
                            // "Submission failed" when there is none. The form fields are not
                            // cleared afterwards.
                            submitter.submit(prompt, repoUrl, model, schedule.ifBlank { null })
                                .onSuccess { submitMessage = "Submitted ${it.kind.name.lowercase()} ${it.id}" }
                                .onFailure { submitMessage = it.message ?: "Submission failed" }
                            // Runs after either outcome, which re-enables the button.
                            submitting = false
                        }
                    },
                )
            }
        }
    }
}

/** One run of the history: title, status, model and how long ago it started. */
@Composable
fun AgentRunRow(rec: AgentRunRecord, now: Long, onClick: () -> Unit) {
    // The whole row is the press target and is at least 44dp tall.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 44.dp).seldaroPress(onClick = onClick).padding(AiSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
    ) {
        Column(Modifier.weight(1f)) {
            Text(rec.title, style = AiTheme.type.body, color = AiTheme.colors.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The elapsed time in milliseconds is now minus startedAt. For example, a run that
            // started 90_000 ms before now passes 90000 to relativeTime.
            Text("${rec.model} · ${relativeTime(now - rec.startedAt)}", style = AiTheme.type.caption, color = AiTheme.colors.textTertiary)
        }
        // Status text is matched case-insensitively, so "Completed" and "SUCCESS" both map to
        // Success. Any unlisted status, such as "queued", falls to Neutral. The pill always shows
        // the raw status text.
        StatusPill(
            rec.status,
            when (rec.status.lowercase()) {
                "completed", "success" -> AiStatus.Success
                "failed", "error" -> AiStatus.Danger
                "running" -> AiStatus.Info
                else -> AiStatus.Neutral
            },
        )
    }
}

/**
 * Draws one lazy-list item by index. It holds the list snapshot, one timestamp, the coroutine
 * scope, the store and the shared selection state.
 */
private class AgentRunsItemContent(
    private val items: List<AgentRunRecord>,
    private val now: Long,
    private val scope: CoroutineScope,
    private val runStore: AgentRunStore,
    private val selectedRun: MutableState<AgentRunRecord?>,
) {
    @Composable
    fun invoke(lazyItemScope: LazyItemScope, i: Int) {
        // The index comes from items(runs.size) over the same list passed in here, so it is always
        // in range.
        val rec = items[i]
        val onClick = run {
            // Remembered per scope, store and record, so the click handler is rebuilt only when
            // one of these changes.
            remember(scope, runStore, rec) {
                // A function object that, when invoked, launches the reload below. Its identity
                // stays stable across recompositions while the remember keys are unchanged.
                object : () -> Unit {
                    override fun invoke() {
                        // Reload the run from the store; fall back to the listed record if it is gone.
                        scope.launch {
                            // Looks the run up by id. A null result, meaning the store no longer
                            // has it, makes the next line use the listed record instead.
                            val fresh = runStore.get(rec.id)
                            // Writing the shared state recomposes the screen's right column with
                            // this run's details.
                            selectedRun.value = fresh ?: rec
                        }
                    }
                }
            }
        }
        // Every row gets the same now, so their relative times agree.
        com.seldaro.ai.ui.screens.AgentRunRow(rec, now, onClick)
    }
}
