/*
 * Shows the local model registry as a panel and sends each entry's actions to where they are
 * handled. ModelRegistrySection collects the registry's records and quarantined entries as state
 * and keeps the dialog, busy, failure and notice state. It hands each listed record to RegistryRow
 * together with callbacks. Chat, compare and retrain post a TrainingRequest. Convert, re-hash and
 * confirmed removal go through runBusyJob, which holds a single busy key across all rows and
 * reports the job's outcome as a notice or a failure banner. Locate is launched separately, and
 * dropping a file opens ImportModelDialog with the dropped path filled in.
 */
package com.seldaro.ai.ui.screens.training

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.CompareArrows
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.ModelTraining
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Transform
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.seldaro.ai.engine.registry.LocalModelRecord
import com.seldaro.ai.engine.registry.ModelKind
import com.seldaro.ai.engine.registry.ModelLocation
import com.seldaro.ai.engine.registry.ModelStatus
import com.seldaro.ai.platform.externalFileDropTarget
import com.seldaro.ai.training.JobFailure
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.DangerButton
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.screens.training.components.ImportModelDialog
import com.seldaro.ai.ui.screens.training.components.LineageChain
import com.seldaro.ai.ui.screens.training.components.LineageChainModel
import com.seldaro.ai.ui.screens.training.components.LineageFacts
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.TrainingHost
import com.seldaro.ai.viewmodel.WizardFormat
import com.seldaro.ai.viewmodel.failureOf
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * "My models" — the local model registry: every imported, trained or
 * converted entry with its badges (via [RegistryBadges]), lineage and
 * per-entry actions (chat, compare, convert, retrain, re-hash, locate,
 * remove), plus import by button or by dropping a file.
 *
 * Hosts its own scope for the registry jobs (convert, re-hash, locate,
 * remove).
 */
@Composable
fun ModelRegistrySection(env: TrainingEnvironment, modifier: Modifier = Modifier) {
    // Every job below is launched in this composition-bound scope, so jobs still running are
    // cancelled when the section leaves composition.
    val scope = rememberCoroutineScope()
    // This one local controller is shared by convert, locate, remove, lineage facts and the import
    // dialog.
    val controller = env.controllerFor(TrainingHost.Local)
    // Collected as state, so any change to the registry flows recomposes the list and the
    // quarantine banner.
    val records by env.registry.records.collectAsState()
    val quarantined by env.registry.quarantined.collectAsState()
    var importOpen by remember { mutableStateOf(false) }
    // Reset on both dismiss and start of the import dialog, so opening the dialog later with the
    // button does not reuse an old drop.
    var droppedPath by remember { mutableStateOf("") }
    // Only one row's lineage is open at a time: a row expands when this holds its id, so opening
    // another row closes the first.
    var lineageOpenId by remember { mutableStateOf<String?>(null) }
    // Failure and notice are shown as banners at the top, and runBusyJob clears both before each
    // job starts.
    var failure by remember { mutableStateOf<JobFailure?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    /** Busy key (convert:id | rehash:id | remove:id) — disables duplicates. */
    var busy by remember { mutableStateOf<String?>(null) }
    // A non-null value shows the confirmation dialog. The actual removal runs only from its Remove
    // button.
    var pendingRemove by remember { mutableStateOf<LocalModelRecord?>(null) }
    // Rows, dividers and the empty caption all follow listed, while the full records list goes to
    // each row as the lineage registry.
    val listed = RegistryBadges.listed(records)

    // Only the first path of a multi-file drop is used. droppedPath is set before importOpen, so
    // the dialog opens with it as initialPath.
    PanelCard(
        modifier
            .fillMaxWidth()
            .testTag("ai.models.registry")
            .externalFileDropTarget(
                // No drop target while the import dialog is open.
                enabled = env.platform.hasExternalFileDrop && !importOpen,
            ) { paths ->
                paths.firstOrNull()?.let { droppedPath = it; importOpen = true }
            },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("My models", color = AiTheme.colors.textPrimary, style = AiTheme.type.heading)
                    Text(
                        "Models you imported, trained or converted — your own files, " +
                            "never re-downloaded.",
                        color = AiTheme.colors.textSecondary,
                        style = AiTheme.type.caption,
                    )
                }
                SecondaryButton(
                    text = "Import model…",
                    onClick = { importOpen = true },
                    modifier = Modifier.testTag("ai.models.import"),
                    icon = Icons.Default.FileDownload,
                )
            }

            // The wording follows the count: a size of 1 gives "1 broken model entry was", and a
            // size of 3 gives "3 broken model entries were".
            if (quarantined.isNotEmpty()) {
                // Broken entries were moved aside, not deleted.
                ErrorBanner(
                    message = "${quarantined.size} broken model " +
                        "${if (quarantined.size == 1) "entry was" else "entries were"} " +
                        "moved aside to the models folder's .quarantine — nothing " +
                        "was deleted.",
                    status = AiStatus.Warning,
                    modifier = Modifier.testTag("ai.models.quarantined"),
                )
            }

            // The caption only informs the user. The import button and row actions still render
            // when localWired is false.
            if (!env.localWired) {
                Caption(
                    "Training is not wired into this build yet: the training runtime " +
                        "has no controller bound on this machine.",
                )
            }

            // Dismissing the banner clears failure, and so does the next busy job.
            failure?.let { FailureBanner(it, onDismiss = { failure = null }) }

            notice?.let { message ->
                ErrorBanner(message, status = AiStatus.Success, onDismiss = { notice = null })
            }

            HorizontalDivider(color = AiTheme.colors.borderSubtle)

            // Shown only when listed is empty, so it never appears beside rows.
            if (listed.isEmpty()) {
                Caption(
                    "Nothing here yet. Import a GGUF file or a Hugging Face folder, " +
                        "or train a model.",
                )
            }
            // Each row's callbacks capture its own record. Passing busy to every row disables
            // convert, re-hash and remove everywhere while any one job runs.
            listed.forEachIndexed { index, record ->
                RegistryRow(
                    record = record,
                    registry = records,
                    lineageExpanded = lineageOpenId == record.id,
                    busyKey = busy,
                    onToggleLineage = {
                        lineageOpenId = if (lineageOpenId == record.id) null else record.id
                    },
                    onConvert = {
                        runBusyJob(
                            scope, busy, { busy = it }, { failure = it }, { notice = it },
                            "convert:${record.id}",
                        ) { convertAndOpenJob(controller, record) }
                    },
                    onRetrain = { jobId ->
                        TrainingRequests.post(TrainingRequest.RetrainFrom(jobId, record.id))
                    },
                    onCompare = {
                        TrainingRequests.post(TrainingRequest.CompareModel(record.id))
                    },
                    onChat = {
                        TrainingRequests.post(TrainingRequest.ChatWith(record.id))
                    },
                    onRehash = {
                        runBusyJob(
                            scope, busy, { busy = it }, { failure = it }, { notice = it },
                            "rehash:${record.id}",
                        ) {
                            // The String? this returns becomes the notice, and a thrown exception
                            // becomes the failure banner.
                            rehashModel(env, record)
                        }
                    },
                    onLocate = {
                        // The platform-declared file system, the same one the
                        // import dialog uses; without one there is nothing to
                        // locate with.
                        val fs = env.fileSystem
                        if (fs != null) {
                            // Unlike convert and re-hash, this path does not check busy before
                            // launching. busy, failure and notice reach locateModel only as
                            // setters, together with the scope.
                            scope.launch {
                                locateModel(
                                    record = record,
                                    fs = fs,
                                    controller = controller,
                                    scope = scope,
                                    setBusy = { busy = it },
                                    setFailure = { failure = it },
                                    setNotice = { notice = it },
                                )
                            }
                        }
                    },
                    onRemove = { pendingRemove = record },
                    loadFacts = { loadLineageFacts(controller, it) },
                )
                // Dividers go only between rows: with 3 rows, indices 0 and 1 get one and index 2
                // (lastIndex) does not.
                if (index < listed.lastIndex) {
                    HorizontalDivider(color = AiTheme.colors.borderSubtle)
                }
            }
        }
    }

    // Remove confirmation: the text says what the removal actually touches.
    pendingRemove?.let { entry ->
        AlertDialog(
            onDismissRequest = { pendingRemove = null },
            confirmButton = {
                DangerButton(
                    text = "Remove",
                    onClick = {
                        pendingRemove = null
                        runBusyJob(
                            scope, busy, { busy = it }, { failure = it }, { notice = it },
                            "remove:${entry.id}",
                        ) {
                            // pendingRemove was cleared just before, so the dialog closes at once.
                            // entry is the record captured by let, so the job still has it, and
                            // its returned text becomes the notice.
                            removeRecordMessage(controller, entry, env)
                        }
                    },
                )
            },
            dismissButton = {
                SecondaryButton(text = "Keep", onClick = { pendingRemove = null })
            },
            title = { Text("Remove ${entry.displayName}?", style = AiTheme.type.heading) },
            text = {
                Text(
                    when (entry.location) {
                        ModelLocation.REFERENCE ->
                            "Only the registry entry goes; your file stays where it is."
                        ModelLocation.RUN ->
                            "Only the registry entry goes; the training run keeps its files."
                        // Of the three location texts, only MANAGED's says a file is deleted from
                        // disk. The other two say only the registry entry is removed.
                        ModelLocation.MANAGED ->
                            "The copy in the model library is deleted from disk."
                    },
                    color = AiTheme.colors.textSecondary,
                    style = AiTheme.type.body,
                )
            },
        )
    }

    // Dismissing and starting both close the dialog and reset droppedPath. Starting also sets a
    // notice that carries the started job's id.
    if (importOpen) {
        // "This machine".lowercase() yields "this machine" as the host label. The file system is
        // passed only when the platform can pick a local directory, and null otherwise.
        ImportModelDialog(
            controller = controller,
            hostLabel = "This machine".lowercase(),
            // The platform's own file system, only where it can pick a
            // local directory.
            fileSystem = env.fileSystem.takeIf { env.platform.canPickLocalDirectory },
            onDismiss = {
                importOpen = false
                droppedPath = ""
            },
            onStarted = { handle ->
                importOpen = false
                droppedPath = ""
                notice = "Importing — follow it in Training (job ${handle.jobId})."
            },
            initialPath = droppedPath,
        )
    }
}

/**
 * One inventory row: origin/kind/status/verification badges (via
 * [RegistryBadges]), an arch/params/quant/size/id caption, the lineage
 * one-liner, the action line and, when expanded, the lineage chain.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun RegistryRow(
    record: LocalModelRecord,
    registry: List<LocalModelRecord>,
    lineageExpanded: Boolean,
    busyKey: String?,
    onToggleLineage: () -> Unit,
    onConvert: () -> Unit,
    onRetrain: (jobId: String) -> Unit,
    onCompare: () -> Unit,
    onChat: () -> Unit,
    onRehash: () -> Unit,
    onLocate: () -> Unit,
    onRemove: () -> Unit,
    loadFacts: suspend (LocalModelRecord) -> LineageFacts,
) {
    // The test tag carries the record id, so each row can be found on its own.
    Column(
        Modifier
            .fillMaxWidth()
            .testTag("ai.models.row.${record.id}"),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.xs),
    ) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            verticalArrangement = Arrangement.spacedBy(AiSpacing.xs),
        ) {
            Text(record.displayName, color = AiTheme.colors.textPrimary, style = AiTheme.type.bodyStrong)
            // Origin and kind pills always show. Status and verification pills show only when
            // RegistryBadges returns a label and status pair, not null.
            StatusPill(RegistryBadges.origin(record), AiStatus.Neutral)
            StatusPill(RegistryBadges.kind(record), AiStatus.Neutral)
            // The status pill pulses only while the record is HASHING.
            RegistryBadges.status(record)?.let { (label, status) ->
                StatusPill(label, status, pulse = record.status == ModelStatus.HASHING)
            }
            RegistryBadges.verification(record)?.let { (label, status) ->
                StatusPill(label, status)
            }
        }
        // Null fields drop out before joining: arch "llama", no paramCount, quant "Q4", no size
        // and id "x1" gives "llama · Q4 · x1". The id is never null, so the caption is never
        // blank.
        Caption(
            listOfNotNull(
                record.arch,
                record.paramCount?.let { "${WizardFormat.params(it)} params" },
                record.quant,
                record.sizeBytes?.let(TrainingFormat::bytes),
                record.id,
            ).joinToString(" · "),
        )
        // No lineage caption is drawn when LineageChainModel.line returns null.
        LineageChainModel.line(record)?.let { Caption(it) }

        // The per-entry action line.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
            verticalArrangement = Arrangement.spacedBy(AiSpacing.xs),
        ) {
            // Chat and Compare appear together, both gated on RegistryBadges.chattable.
            if (RegistryBadges.chattable(record)) {
                GhostButton(
                    text = "Chat",
                    onClick = onChat,
                    icon = Icons.AutoMirrored.Filled.Chat,
                    size = AiButtonSize.Compact,
                    modifier = Modifier.testTag("ai.models.chat.${record.id}"),
                )
                GhostButton(
                    text = "Compare",
                    onClick = onCompare,
                    icon = Icons.Default.CompareArrows,
                    size = AiButtonSize.Compact,
                    modifier = Modifier.testTag("ai.models.compare.${record.id}"),
                )
            }
            // Convert is offered only for an AVAILABLE merged HF model. It is disabled while any
            // job is busy, and its spinner shows only when the busy key is this record's
            // "convert:" key.
            if (record.kind == ModelKind.MERGED_HF && record.status == ModelStatus.AVAILABLE) {
                GhostButton(
                    text = "Convert for chat",
                    onClick = onConvert,
                    enabled = busyKey == null,
                    loading = busyKey == "convert:${record.id}",
                    icon = Icons.Default.Transform,
                    size = AiButtonSize.Compact,
                    modifier = Modifier.testTag("ai.models.convert.${record.id}"),
                )
            }
            // Retrain needs a job id in the lineage, and it sends that job id together with this
            // record's id.
            record.lineage?.jobId?.let { jobId ->
                GhostButton(
                    text = "Retrain from here",
                    onClick = { onRetrain(jobId) },
                    icon = Icons.Default.ModelTraining,
                    size = AiButtonSize.Compact,
                    modifier = Modifier.testTag("ai.models.retrain.${record.id}"),
                )
            }
            // HASHING as well as CHANGED offers Re-hash. AVAILABLE adds no button here.
            when (record.status) {
                ModelStatus.CHANGED, ModelStatus.HASHING -> GhostButton(
                    text = "Re-hash",
                    onClick = onRehash,
                    enabled = busyKey == null,
                    loading = busyKey == "rehash:${record.id}",
                    icon = Icons.Default.Refresh,
                    size = AiButtonSize.Compact,
                    modifier = Modifier.testTag("ai.models.rehash.${record.id}"),
                )
                // Locate has no enabled or loading flag tied to the busy key.
                ModelStatus.MISSING -> GhostButton(
                    text = "Locate…",
                    onClick = onLocate,
                    icon = Icons.Default.Search,
                    size = AiButtonSize.Compact,
                )
                ModelStatus.AVAILABLE -> Unit
            }
            // The label reflects whether this row's lineage is the one expanded.
            GhostButton(
                text = if (lineageExpanded) "Hide lineage" else "Lineage",
                onClick = onToggleLineage,
                size = AiButtonSize.Compact,
                modifier = Modifier.testTag("ai.models.lineage.${record.id}"),
            )
            // Remove only sets pendingRemove. The busy check happens again when the removal is
            // confirmed, in runBusyJob.
            GhostButton(
                text = "Remove",
                onClick = onRemove,
                enabled = busyKey == null,
                loading = busyKey == "remove:${record.id}",
                icon = Icons.Default.Delete,
                size = AiButtonSize.Compact,
            )
        }

        // The chain gets the whole registry and this record's id. loadFacts fetches lineage facts
        // on demand through the controller.
        if (lineageExpanded) {
            LineageChain(registry, record.id, loadFacts)
        }
    }
}

/**
 * Run a registry job under [busyKey]; ignored while another job is busy.
 * Clears the previous failure and notice, then reports the job's text as
 * a notice or its failure through [failureOf]. Cancellation is rethrown.
 */
internal fun runBusyJob(
    scope: CoroutineScope,
    currentBusy: String?,
    setBusy: (String?) -> Unit,
    setFailure: (JobFailure?) -> Unit,
    setNotice: (String?) -> Unit,
    busyKey: String,
    work: suspend () -> String?,
) {
    // currentBusy is the value captured when the click happened. For example, while "convert:a"
    // runs, a click on re-hash for b returns here with no banner or other feedback.
    if (currentBusy != null) return // busy already
    // Busy is set before launching, so the next recomposition disables the other jobs' buttons
    // right away. Old banners are then cleared so they cannot be confused with this job's result.
    setBusy(busyKey)
    setFailure(null)
    setNotice(null)
    // The job runs in the caller's scope, so it stops if that scope is cancelled.
    scope.launch {
        // The work's result is wrapped in a Result, so success and failure are both reported
        // below.
        val result = try {
            Result.success(work())
        } catch (e: CancellationException) {
            // Coroutine cancellation surfaces as this exception type and is rethrown rather than
            // reported as a failure. The rethrow also skips the setBusy(null) at the end.
            throw e
        } catch (e: Exception) {
            // Only Exception subclasses are turned into a failure. Other Throwables propagate out
            // of the coroutine.
            Result.failure(e)
        }
        // A null success result sets the notice to null, so no banner appears. A failure is mapped
        // through failureOf into the failure banner.
        result
            .onSuccess { setNotice(it) }
            .onFailure { setFailure(failureOf(it)) }
        // Busy is released after both success and reported failure, which re-enables every row's
        // job buttons.
        setBusy(null)
    }
}
