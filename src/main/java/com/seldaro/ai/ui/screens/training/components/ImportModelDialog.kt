/*
 * Shows a dialog that collects a host path, an import mode, a model name and a licence
 * confirmation, then starts a model import through the controller. The path can come from the file
 * or folder pickers, from typed text, or from the initial value. A keyed effect inspects only
 * folders whose kind is known to be a directory. On every recomposition the path, the directory
 * flag and that inspection result are fed to ImportHints to derive the shape, the default mode and
 * any blocking reason. The confirm button turns all of this into a request and hands it to
 * importModelAndReport, which owns the busy flag and reports failures back into the dialog.
 */
package com.seldaro.ai.ui.screens.training.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.ImportMode
import com.seldaro.ai.training.JobFailure
import com.seldaro.ai.training.StartResult
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.screens.training.Caption as TrainingCaption
import com.seldaro.ai.ui.screens.training.FailureBanner
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/** The Import-model dialog: choose a path on the host, pick copy or
 *  reference, and start the import through [TrainingController]. */
@Composable
fun ImportModelDialog(
    controller: TrainingController,
    hostLabel: String,
    fileSystem: FileSystem?,
    onDismiss: () -> Unit,
    onStarted: (StartResult) -> Unit,
    /** A path to pre-fill on first composition. */
    initialPath: String = "",
) {
    // Coroutine scope tied to this composition, used to launch both the picker calls and the
    // import itself from click handlers.
    val scope = rememberCoroutineScope()
    var path by remember { mutableStateOf(initialPath) }
    /** null = unknown (a typed path), true = directory, false = file. */
    var isDirectory by remember {
        // A blank initial path leaves the kind unknown. A pre-filled path that isGgufPath accepts
        // counts as a file, and any other pre-filled path is treated as a directory so it is
        // inspected at once. Typed paths behave differently: there, a non-GGUF path becomes
        // unknown rather than a directory.
        mutableStateOf(if (initialPath.isBlank()) null else !ImportHints.isGgufPath(initialPath))
    }
    // Written only by the inspection effect below, and reset to null each time that effect
    // restarts.
    var configJson by remember { mutableStateOf<String?>(null) }
    // Names of the entries in the inspected folder, passed to ImportHints.shape together with
    // configJson.
    var fileNames by remember { mutableStateOf<List<String>>(emptyList()) }
    // Null means "follow the default for the current shape". A radio choice stores an explicit
    // mode, and every path change puts it back to null.
    var mode by remember { mutableStateOf<ImportMode?>(null) }
    var name by remember { mutableStateOf("") }
    // Not pre-ticked.
    var licence by remember { mutableStateOf(false) }
    // Starts ticked. The checkbox is shown only for HF_FOLDER, but the value is passed into every
    // request.
    var convert by remember { mutableStateOf(true) }
    // While true, the dialog cannot be dismissed, Cancel is disabled, and Import is disabled and
    // shows loading.
    var working by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<JobFailure?>(null) }

    // Inspect a chosen folder: list its files and read config.json when present.
    LaunchedEffect(path, isDirectory) {
        // Clearing comes before the guard so that results from an earlier folder never feed into
        // shape once the path becomes a file or unknown. A change of path or isDirectory cancels
        // the previous run and starts a new one.
        configJson = null
        fileNames = emptyList()
        // Only a known directory is inspected, and only when a file system is available, so a
        // typed folder path is never listed.
        if (fileSystem == null || isDirectory != true || path.isBlank()) return@LaunchedEffect
        try {
            // A backslash-only path such as C:\models\llama uses "\" as the separator. Paths like
            // /models/llama, or any path that mixes both separators, use "/".
            val sep = if (path.contains('\\') && !path.contains('/')) "\\" else "/"
            fileNames = fileSystem.listDirectory(path).map { it.name }
            // trimEnd removes trailing separators before the file name is appended, so
            // "/models/llama/" becomes "/models/llama/config.json". fileNames is assigned first,
            // so a failing read still leaves the listing in place.
            configJson = fileSystem.readFile(path.trimEnd('/', '\\') + sep + "config.json")
        } catch (e: CancellationException) {
            // Rethrown so that a restart of the effect still cancels this coroutine instead of
            // being swallowed by the catch below.
            throw e
        } catch (_: Exception) {
            // An unreadable folder leaves the inspection incomplete.
        }
    }

    // Recomputed on every recomposition from the current state, so changes to the path, the
    // directory flag, the inspection result or the licence box update the captions and the Import
    // button right away.
    val shape = ImportHints.shape(path, isDirectory, configJson, fileNames)
    val effectiveMode = mode ?: ImportHints.defaultMode(shape, path)
    val blockReason = ImportHints.blocker(path, shape, licence)

    // Tapping outside the dialog or pressing back does nothing while an import is in flight.
    AlertDialog(
        onDismissRequest = { if (!working) onDismiss() },
        title = { Text("Import model to $hostLabel", style = AiTheme.type.heading) },
        text = {
            Column(
                modifier = Modifier.widthIn(max = 560.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            ) {
                // With a file system, both pickers are offered. Without one, only a hint is shown
                // and the path must be typed.
                if (fileSystem != null) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                        verticalAlignment = Alignment.Top,
                    ) {
                        SecondaryButton(
                            text = "Choose file…",
                            onClick = {
                                scope.launch {
                                    // A null result from the picker leaves path, isDirectory and
                                    // mode unchanged.
                                    fileSystem.pickFile()?.let { picked ->
                                        path = picked
                                        // Marking the pick as a file makes the inspection effect
                                        // clear its results and skip listing.
                                        isDirectory = false
                                        mode = null // back to the default for the new path
                                    }
                                }
                            },
                            icon = Icons.Default.Description,
                            size = AiButtonSize.Compact,
                            modifier = Modifier.testTag("ai.training.import.pickFile"),
                        )
                        SecondaryButton(
                            text = "Choose folder…",
                            onClick = {
                                scope.launch {
                                    // Marking the pick as a directory is what lets the inspection
                                    // effect list it and read config.json.
                                    fileSystem.pickDirectory("")?.let { picked ->
                                        path = picked
                                        isDirectory = true
                                        mode = null // back to the default for the new path
                                    }
                                }
                            },
                            icon = Icons.Default.Folder,
                            size = AiButtonSize.Compact,
                            modifier = Modifier.testTag("ai.training.import.pickFolder"),
                        )
                    }
                } else {
                    Text(
                        "Type the path of the file or folder on $hostLabel (inside its allowed roots).",
                        style = AiTheme.type.caption,
                        color = AiTheme.colors.textSecondary,
                    )
                }
                // Every edit restarts inspection. Because a typed path is never marked as a
                // directory, its shape is derived without a folder listing.
                OutlinedTextField(
                    value = path,
                    onValueChange = {
                        path = it
                        // A typed .gguf is known to be a file; any other
                        // typed path is unknown.
                        isDirectory = if (ImportHints.isGgufPath(it)) false else null
                        mode = null // back to the default for the new path
                    },
                    label = { Text("Path on $hostLabel") },
                    singleLine = true,
                    textStyle = AiTheme.type.code,
                    modifier = Modifier.fillMaxWidth().testTag("ai.training.import.path"),
                )

                // A caption naming the detected shape.
                when (shape) {
                    ImportShape.GGUF_FILE -> Caption("GGUF model file — ready for chat once imported.")
                    ImportShape.HF_FOLDER -> Caption("Hugging Face folder — becomes a training base (merged_hf).")
                    // Nothing is shown here for MLX_FOLDER; the failure banner below carries that
                    // message.
                    ImportShape.MLX_FOLDER -> Unit // rendered below as a blocking failure banner
                    ImportShape.UNKNOWN ->
                        if (path.isNotBlank()) Caption("The host will detect the format when it imports.")
                }

                // An MLX folder cannot be imported; say so with a named failure.
                if (shape == ImportShape.MLX_FOLDER) {
                    // The blocker caption further down is suppressed for MLX_FOLDER, so this
                    // banner is the only explanation the user sees.
                    FailureBanner(
                        FailureCodes.failure(
                            "mlx_dir_not_importable",
                            "This is an MLX-format folder, which cannot be imported in this version.",
                        ),
                    )
                }

                // Selection follows effectiveMode, so the default for the shape appears selected
                // before the user picks anything.
                ModeChoice(
                    title = "Copy into the model library",
                    detail = "a real copy; the original can move or change afterwards",
                    selected = effectiveMode == ImportMode.COPY,
                    tag = "ai.training.import.copy",
                    onSelect = { mode = ImportMode.COPY },
                )
                ModeChoice(
                    title = "Reference in place",
                    detail = "no copy; served only while the file stays where it is and unchanged",
                    selected = effectiveMode == ImportMode.REFERENCE,
                    tag = "ai.training.import.reference",
                    onSelect = { mode = ImportMode.REFERENCE },
                )
                // Shown alongside the mode choice and never changes the mode itself.
                if (ImportHints.copyRecommended(path)) {
                    Caption(
                        "Copy recommended: this path is on a removable or network volume.",
                        status = AiStatus.Warning,
                    )
                }

                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Model name") },
                    singleLine = true,
                    textStyle = AiTheme.type.body,
                    modifier = Modifier.fillMaxWidth(),
                )

                // Shown only for HF_FOLDER. For other shapes, convert keeps whatever value it last
                // had.
                if (shape == ImportShape.HF_FOLDER) {
                    CheckRow(
                        title = "Convert for chat (q4_k_m)",
                        detail = "needs the convert runtime (≈1.5 GB, downloaded once on the host)",
                        checked = convert,
                        tag = "ai.training.import.convert",
                        onChange = { convert = it },
                    )
                }
                // Unticked by default. Its value is passed to ImportHints.blocker as well as into
                // the request.
                CheckRow(
                    title = "I have the right to use this model file",
                    detail = "recorded as a user-supplied licence",
                    checked = licence,
                    tag = "ai.training.import.license",
                    onChange = { licence = it },
                )

                // Dismissing the banner only clears the error; it does not retry the import.
                error?.let { FailureBanner(it, onDismiss = { error = null }) }
                // Name what still blocks the import.
                if (blockReason != null && path.isNotBlank() && shape != ImportShape.MLX_FOLDER) {
                    // Shown only for a non-blank path that is not MLX, so an empty dialog does not
                    // open with a complaint.
                    Caption(blockReason)
                }
            }
        },
        confirmButton = {
            PrimaryButton(
                text = "Import",
                onClick = {
                    working = true
                    error = null
                    val request = ImportHints.request(
                        path = path,
                        mode = effectiveMode,
                        name = name,
                        acceptLicense = licence,
                        convert = convert,
                        shape = shape,
                    )
                    scope.launch {
                        // The setter for working is handed over, so the busy state is set from
                        // inside importModelAndReport. A failure lands in error and shows in the banner
                        // above the blocker caption.
                        importModelAndReport(controller, request, onStarted, { working = it }) { failure ->
                            error = failure
                        }
                    }
                },
                enabled = blockReason == null && !working,
                loading = working,
                modifier = Modifier.testTag("ai.training.import.confirm"),
            )
        },
        dismissButton = {
            SecondaryButton(
                text = "Cancel",
                onClick = onDismiss,
                enabled = !working,
            )
        },
        modifier = Modifier.testTag("ai.training.import.dialog"),
    )
}

/**
 * Forwards to the training screen's Caption, which is imported under an alias because this private
 * function has the same name.
 */
@Composable
private fun Caption(text: String, status: AiStatus? = null) {
    TrainingCaption(text, status)
}

@Composable
private fun ModeChoice(
    title: String,
    detail: String,
    selected: Boolean,
    tag: String,
    onSelect: () -> Unit,
) {
    // The whole row handles the click and carries the radio-button role, so the title and detail
    // text are tappable targets too.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        modifier = Modifier
            .fillMaxWidth()
            .testTag(tag)
            .selectable(selected = selected, onClick = onSelect, role = Role.RadioButton),
    ) {
        // A null onClick keeps the button from handling clicks itself, so each tap is handled
        // once, by the row.
        RadioButton(selected = selected, onClick = null)
        Column {
            Text(title, style = AiTheme.type.bodyStrong, color = AiTheme.colors.textPrimary)
            Text(detail, style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
        }
    }
}

@Composable
private fun CheckRow(
    title: String,
    detail: String,
    checked: Boolean,
    tag: String,
    onChange: (Boolean) -> Unit,
) {
    // The whole row toggles and carries the checkbox role, and onChange receives the new checked
    // value.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        modifier = Modifier
            .fillMaxWidth()
            .testTag(tag)
            .toggleable(value = checked, onValueChange = onChange, role = Role.Checkbox),
    ) {
        // A null onCheckedChange leaves toggling to the row, so a tap is never counted twice.
        Checkbox(checked = checked, onCheckedChange = null)
        Column {
            Text(title, style = AiTheme.type.bodyStrong, color = AiTheme.colors.textPrimary)
            Text(detail, style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
        }
    }
}
