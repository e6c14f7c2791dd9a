/*
 * Manages the gateway's model catalog from a Compose screen: it reads the catalog state published
 * by the service, refreshes it once on entry, and picks one view from access, loading, error and
 * list contents. Row actions only set local state, editorSeed or pendingToggle, and that state
 * opens the editor or the confirm dialog composed after the page. Both dialogs send their change
 * through service.upsert in a coroutine and get back an error string or null through a callback. A
 * toggle resends the row's whole entry with only the enabled flag changed. formatTokenCount
 * renders token counts both in the rows and in the editor's live preview.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch

import com.seldaro.ai.admin.CatalogAccess
import com.seldaro.ai.admin.GatewayCatalogService
import com.seldaro.ai.admin.UpsertGatewayModelRequest
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.DangerButton
import com.seldaro.ai.ui.components.EmptyStateView
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.components.TintedPill
import com.seldaro.ai.ui.theme.AiPalette
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.core.feature.aigateway.model.AiGatewayModel

/**
 * The platform's model-catalog manager. Lists every gateway entry (including disabled rows),
 * lets a platform admin add a model or edit an existing one, and enable or disable an entry
 * after confirmation. Signed-out users and accounts without the platform-admin role get
 * [AdminGatePanel] instead. The screen observes [GatewayCatalogService.state], which outlives
 * this composition.
 */
@Composable
fun GatewayCatalogScreen(service: GatewayCatalogService) {
    // Each new state the service publishes recomposes the screen, and every branch below reads
    // this one snapshot.
    val state by service.state.collectAsState()
    // Coroutines launched here belong to this composition, so a refresh or save still running when
    // the screen leaves composition is cancelled with it.
    val scope = rememberCoroutineScope()

    // Non-null editorSeed opens the add/edit dialog (seed fields pre-filled when editing).
    var editorSeed by remember { mutableStateOf<EditorSeed?>(null) }
    // Non-null pendingToggle opens the enable/disable confirm dialog.
    var pendingToggle by remember { mutableStateOf<PendingToggle?>(null) }

    // Keyed on Unit, so the refresh runs once when the screen enters composition and not on each
    // recomposition; after that, refreshes come from the Refresh and retry buttons.
    LaunchedEffect(Unit) { service.refresh() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(AiSpacing.xl),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The header sits above every branch of the when below, so Refresh stays reachable from
        // the gate, loading and error views as well.
        PageHeader(
            title = "Model Catalog",
            subtitle = "What the hosted gateway exposes through /api/ai/models " +
                "— platform admins only",
        ) {
            GhostButton(text = "Refresh", onClick = { scope.launch { service.refresh() } })
            // Enabled only when access is Granted, so a signed-out or refused user sees the button
            // but cannot open the editor from it.
            PrimaryButton(
                text = "Add model",
                onClick = { editorSeed = EditorSeed() },
                icon = Icons.Default.Add,
                enabled = state.access == CatalogAccess.Granted,
            )
        }

        when {
            // Branches are tested top to bottom. A refusal wins even over rows already loaded, so
            // a user who has lost the role sees the gate instead of stale entries.
            state.access == CatalogAccess.Forbidden || state.access == CatalogAccess.SignedOut -> {
                AdminGatePanel(
                    signedOut = state.access == CatalogAccess.SignedOut,
                    onRetry = { scope.launch { service.refresh() } },
                )
            }
            // The full-page spinner shows only while there is nothing to display; a refresh with
            // rows already present skips this branch and keeps the list on screen.
            state.isLoading && state.models.isEmpty() -> {
                LoadingState(label = "Loading model catalog…")
            }
            // A load error takes over the page only when there are no rows; the elvis gives
            // fallback text even though the condition has already checked that error is set.
            state.error != null && state.models.isEmpty() -> {
                ErrorBanner(
                    message = state.error ?: "Could not load the catalog",
                    onRetry = { scope.launch { service.refresh() } },
                )
            }
            // Reached with no pending load and no error. The Granted check keeps this view from
            // appearing for an empty list under any other access value; that case falls through to
            // the list branch and shows zero rows.
            state.models.isEmpty() && state.access == CatalogAccess.Granted -> {
                EmptyStateView(
                    title = "Catalog is empty",
                    description = "No models are registered on the gateway yet. \"Add model\" " +
                        "publishes an entry to every client's GET /api/ai/models.",
                    icon = Icons.Default.Tune,
                ) {
                    // Opens the editor blank, the same as the header button.
                    PrimaryButton(text = "Add model", onClick = { editorSeed = EditorSeed() })
                }
            }
            else -> {
                // With rows present, an error appears as a banner above them instead of replacing
                // them, so the last loaded list stays usable.
                state.error?.let { err ->
                    ErrorBanner(
                        message = err,
                        onRetry = { scope.launch { service.refresh() } },
                    )
                    // The gap exists only together with the banner, so without an error the label
                    // sits at the top.
                    Spacer(Modifier.height(AiSpacing.md))
                }
                // Counted over the full list, disabled rows included; for example three models
                // with two enabled give "Models (3 total · 2 enabled)".
                val enabledCount = state.models.count { it.enabled }
                SectionLabel("Models (${state.models.size} total · $enabledCount enabled)")
                Spacer(Modifier.height(AiSpacing.sm))
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                ) {
                    // Rows are keyed by modelId, the field the editor treats as the upsert key.
                    // Compose requires unique keys, so the list must not hold two entries with the
                    // same modelId. Each row's callbacks capture that row's model, so Edit seeds
                    // from it and the toggle asks for the opposite of its current flag.
                    items(state.models, key = { it.modelId }) { model ->
                        CatalogModelRow(
                            model = model,
                            onEdit = { editorSeed = EditorSeed.from(model) },
                            onToggle = {
                                pendingToggle = PendingToggle(
                                    model = model,
                                    target = !model.enabled,
                                )
                            },
                        )
                    }
                }
            }
        }
    }

    // The editor stays while editorSeed is non-null. Clearing editorSeed removes the dialog
    // together with the field state it remembers, so the next open starts again from a new seed.
    editorSeed?.let { seed ->
        ModelEditorDialog(
            seed = seed,
            onDismiss = { editorSeed = null },
            onSave = { request, onResult ->
                scope.launch {
                    // Turns the upsert Result into the dialog's error text: null on success,
                    // otherwise the exception's message, or "Save failed" when the exception has
                    // none. The callback runs before the close check below, so the dialog first
                    // stops its spinner.
                    onResult(service.upsert(request).exceptionOrNull()?.let { it.message ?: "Save failed" })
                    // A successful save closes the dialog; a failure stays in-dialog.
                    if (service.state.value.error == null) editorSeed = null
                }
            },
        )
    }

    // Opened by a row's Enable or Disable button; it stays until pendingToggle is cleared, by
    // Cancel or after a confirm that leaves no error.
    pendingToggle?.let { toggle ->
        ToggleConfirmDialog(
            pending = toggle,
            onDismiss = { pendingToggle = null },
            onConfirm = { onResult ->
                scope.launch {
                    // Uses the same upsert as the editor and resends every field of the row's
                    // entry, with only enabled replaced by the target. The other fields therefore
                    // go back exactly as they were last loaded.
                    onResult(service.upsert(toggle.model.toUpsertRequest(toggle.target)).exceptionOrNull()?.let { it.message ?: "Save failed" })
                    // Closes on the same condition as the editor: the service state holds no error
                    // once the call has returned.
                    if (service.state.value.error == null) pendingToggle = null
                }
            },
        )
    }
}

/** Shown when the catalog is refused: the user is signed out or lacks the platform-admin role. */
@Composable
private fun AdminGatePanel(signedOut: Boolean, onRetry: () -> Unit) {
    // Takes the place of the list entirely. The signed-out and refused cases share this layout and
    // differ only in the explanation text picked below.
    PanelCard(contentPadding = PaddingValues(AiSpacing.xl)) {
        Column(
            verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Icon(
                imageVector = Icons.Default.AdminPanelSettings,
                contentDescription = "Platform admin only",
                modifier = Modifier.size(32.dp),
                tint = AiTheme.colors.textTertiary,
            )
            Text("Platform admin only", style = AiTheme.type.heading, color = AiTheme.colors.textPrimary)
            // signedOut picks the sign-in hint; any other refusal gets the role explanation that
            // points at the retry button.
            Text(
                text = if (signedOut) {
                    "Managing the gateway model catalog requires a signed-in platform-admin " +
                        "account. Sign in from Account → Sign in, then try again."
                } else {
                    "Your account doesn't carry a platform-admin role, so the server refused " +
                        "this catalog. The gate is enforced server-side — if your role was " +
                        "just granted, retry below."
                },
                style = AiTheme.type.body,
                color = AiTheme.colors.textSecondary,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(AiSpacing.xs))
            // Calls back into the screen, which launches a refresh. If the server now grants
            // access, the next state moves the screen out of the gate branch.
            SecondaryButton(text = "Try again", onClick = onRetry)
        }
    }
}

/**
 * One catalog row: name and vendor lead, model ID and capabilities under it, status pill and
 * edit/toggle actions on the right.
 */
@Composable
private fun CatalogModelRow(
    model: AiGatewayModel,
    onEdit: () -> Unit,
    onToggle: () -> Unit,
) {
    PanelCard(contentPadding = PaddingValues(AiSpacing.lg)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.md),
        ) {
            // weight(1f) gives the text column all the width the action column leaves free, so
            // long names and IDs are cut with an ellipsis instead of pushing the buttons off the
            // row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(AiSpacing.xs),
            ) {
                // Lead line: display name (falling back to the model ID) plus a vendor pill.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                ) {
                    // A blank display name, including one made only of whitespace, shows the model
                    // ID instead, so the heading is not left empty.
                    Text(
                        text = model.displayName.ifBlank { model.modelId },
                        style = AiTheme.type.heading,
                        color = AiTheme.colors.textPrimary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The pill color is looked up from the vendor string, the same lookup the
                    // editor's vendor menu uses, so a row and its menu entry share a color.
                    TintedPill(text = model.vendor, color = AiPalette.provider(model.vendor))
                }
                // The upsert key, in the code style.
                Text(
                    text = model.modelId,
                    style = AiTheme.type.codeSmall,
                    color = AiTheme.colors.textSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Capability line: context window plus tool/vision pills.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                ) {
                    // For example 200_000 tokens render as "200k ctx".
                    Text(
                        text = "${formatTokenCount(model.contextWindowTokens)} ctx",
                        style = AiTheme.type.codeSmall,
                        color = AiTheme.colors.textTertiary,
                    )
                    // Pills appear only for the capabilities the entry claims; an entry with
                    // neither shows the context text alone.
                    if (model.supportsTools) {
                        StatusPill("tools", AiStatus.Neutral)
                    }
                    if (model.supportsVision) {
                        StatusPill("vision", AiStatus.Neutral)
                    }
                }
            }
            // Action column: status pill over its edit/toggle actions.
            Column(
                verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                horizontalAlignment = Alignment.End,
            ) {
                // Shows the current flag; the button below offers the opposite.
                if (model.enabled) {
                    StatusPill("enabled", AiStatus.Success)
                } else {
                    StatusPill("disabled", AiStatus.Neutral)
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
                ) {
                    GhostButton(
                        text = "Edit",
                        onClick = onEdit,
                        size = AiButtonSize.Compact,
                    )
                    // An enabled row offers Disable in the danger style and a disabled one offers
                    // Enable. Both call the same onToggle, which the screen turns into a confirm
                    // request rather than an immediate change.
                    if (model.enabled) {
                        DangerButton(
                            text = "Disable",
                            onClick = onToggle,
                            size = AiButtonSize.Compact,
                        )
                    } else {
                        SecondaryButton(
                            text = "Enable",
                            onClick = onToggle,
                            size = AiButtonSize.Compact,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Compact token rendering for a context window: 128k for 128_000, 1.5M for 1_500_000, the
 * raw number below a thousand.
 */
internal fun formatTokenCount(tokens: Int): String = when {
    // Integer division truncates instead of rounding: 1_500_000 gives whole 1 and tenth 5, so
    // "1.5M"; 1_999_999 gives tenth 9, so "1.9M".
    tokens >= 1_000_000 -> {
        val whole = tokens / 1_000_000
        val tenth = (tokens % 1_000_000) / 100_000
        // A zero tenth is dropped, so 2_050_000, whose tenth is 0, prints "2M" and not "2.0M".
        if (tenth == 0) "${whole}M" else "$whole.${tenth}M"
    }
    // This branch truncates as well: 1_999 prints "1k" and 999_999 prints "999k", so a value just
    // under a million never reads as a million. Zero and negative values fall through to the raw
    // number.
    tokens >= 1_000 -> "${tokens / 1_000}k"
    else -> tokens.toString()
}

/** Initial field values for the add/edit dialog; [isEdit] locks the model ID. */
private data class EditorSeed(
    val modelId: String = "",
    val displayName: String = "",
    val vendor: String = "",
    val contextWindowTokens: String = "",
    val supportsTools: Boolean = false,
    val supportsVision: Boolean = false,
    val enabled: Boolean = true,
    val isEdit: Boolean = false,
) {
    /**
     * EditorSeed() with its defaults is the add case: empty fields, both capability flags off,
     * enabled on and isEdit off.
     */
    companion object {
        /**
         * The token count becomes text for the context field. Setting isEdit locks the ID field
         * and switches the title and button to Edit and Save.
         */
        fun from(model: AiGatewayModel) = EditorSeed(
            modelId = model.modelId,
            displayName = model.displayName,
            vendor = model.vendor,
            contextWindowTokens = model.contextWindowTokens.toString(),
            supportsTools = model.supportsTools,
            supportsVision = model.supportsVision,
            enabled = model.enabled,
            isEdit = true,
        )
    }
}

/** A requested enable ([target] = true) or disable of [model], awaiting confirmation. */
private data class PendingToggle(
    val model: AiGatewayModel,
    val target: Boolean,
)

/** The upsert request for this entry with its `enabled` flag replaced by [enabled]. */
private fun AiGatewayModel.toUpsertRequest(enabled: Boolean) = UpsertGatewayModelRequest(
    modelId = modelId,
    displayName = displayName,
    vendor = vendor,
    contextWindowTokens = contextWindowTokens,
    supportsTools = supportsTools,
    supportsVision = supportsVision,
    enabled = enabled,
)

/**
 * The add/edit form. Save stays disabled until the ID and name are non-blank, the vendor is a
 * supported one and the context window is positive (the context field accepts digits only).
 * While a save is in flight the dialog refuses to dismiss; a failed save keeps the dialog open
 * with its error beneath the fields.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ModelEditorDialog(
    seed: EditorSeed,
    onDismiss: () -> Unit,
    onSave: (UpsertGatewayModelRequest, (errorOrNull: String?) -> Unit) -> Unit,
) {
    /**
     * Each field is seeded once from seed and kept while the dialog stays composed. remember has
     * no key, so a different seed would not reset these values; fresh values come only from the
     * dialog leaving composition and being composed again.
     */
    var modelId by remember { mutableStateOf(seed.modelId) }
    var displayName by remember { mutableStateOf(seed.displayName) }
    var vendor by remember { mutableStateOf(seed.vendor) }
    var contextWindow by remember { mutableStateOf(seed.contextWindowTokens) }
    var supportsTools by remember { mutableStateOf(seed.supportsTools) }
    var supportsVision by remember { mutableStateOf(seed.supportsVision) }
    var enabled by remember { mutableStateOf(seed.enabled) }
    /**
     * Drives both the dropdown and the expand and collapse icon on the vendor field.
     */
    var vendorMenuOpen by remember { mutableStateOf(false) }
    /**
     * True from the Save click until the screen's callback returns; it blocks dismissal, Cancel
     * and a second Save.
     */
    var saving by remember { mutableStateOf(false) }
    /**
     * Holds the last failure the screen reported, cleared when each new attempt starts.
     */
    var lineError by remember { mutableStateOf<String?>(null) }

    /**
     * An empty field parses to 0, which canSave rejects, so a blank context window blocks Save
     * instead of sending zero.
     */
    val contextValue = contextWindow.toIntOrNull() ?: 0
    /**
     * Recomputed from the current fields on every recomposition. An entry opened for editing whose
     * vendor is not in SUPPORTED_VENDORS cannot be saved until a listed vendor is picked.
     */
    val canSave = modelId.isNotBlank() &&
        displayName.isNotBlank() &&
        vendor in GatewayCatalogService.SUPPORTED_VENDORS &&
        contextValue > 0

    /**
     * Outside taps and back presses do nothing while saving, so the dialog cannot close through
     * dismissal before the result comes back.
     */
    AlertDialog(
        onDismissRequest = { if (!saving) onDismiss() },
        title = {
            Text(
                text = if (seed.isEdit) "Edit model" else "Add model",
                style = AiTheme.type.title,
            )
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(AiSpacing.md),
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.verticalScroll(rememberScrollState()),
            ) {
                // Trimmed on every change, so a space typed at the end is gone before the next
                // character: typing a, space, b gives "ab". The field is disabled while editing,
                // so an edit sends back the key it was opened with.
                OutlinedTextField(
                    value = modelId,
                    onValueChange = { modelId = it.trim() },
                    enabled = !seed.isEdit,
                    label = { Text("Model ID") },
                    supportingText = {
                        Text(
                            if (seed.isEdit) "Upsert key — locked while editing"
                            else "e.g. claude-sonnet-4-5",
                            style = AiTheme.type.caption,
                        )
                    },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Kept exactly as typed; surrounding spaces are trimmed only when the request is
                // built.
                OutlinedTextField(
                    value = displayName,
                    onValueChange = { displayName = it },
                    label = { Text("Display name") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Vendor picker limited to the catalog-supported vendors.
                ExposedDropdownMenuBox(
                    expanded = vendorMenuOpen,
                    onExpandedChange = { vendorMenuOpen = !vendorMenuOpen },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // Read-only, with a change handler that does nothing, so the vendor can be set
                    // only from the menu below; the anchor type makes a tap on the field open that
                    // menu.
                    OutlinedTextField(
                        value = vendor,
                        onValueChange = {},
                        readOnly = true,
                        label = { Text("Vendor") },
                        trailingIcon = {
                            Icon(
                                if (vendorMenuOpen) Icons.Default.ExpandLess
                                else Icons.Default.ExpandMore,
                                contentDescription =
                                    if (vendorMenuOpen) "Close vendor picker" else "Open vendor picker",
                            )
                        },
                        supportingText = { Text("Only gateway-supported vendors are listed") },
                        modifier = Modifier
                            .fillMaxWidth()
                            .menuAnchor(
                                ExposedDropdownMenuAnchorType.PrimaryNotEditable,
                                enabled = true,
                            ),
                    )
                    // An outside tap closes the menu without changing the vendor.
                    ExposedDropdownMenu(
                        expanded = vendorMenuOpen,
                        onDismissRequest = { vendorMenuOpen = false },
                    ) {
                        // Lists every supported vendor in the service's order; picking one sets
                        // the field and closes the menu.
                        GatewayCatalogService.SUPPORTED_VENDORS.forEach { candidate ->
                            DropdownMenuItem(
                                text = {
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                                    ) {
                                        // Uses the same color lookup as the catalog rows.
                                        TintedPill(text = candidate, color = AiPalette.provider(candidate))
                                    }
                                },
                                onClick = {
                                    vendor = candidate
                                    vendorMenuOpen = false
                                },
                                trailingIcon = if (candidate == vendor) {
                                    { Icon(Icons.Default.Check, contentDescription = null) }
                                } else {
                                    // Only the vendor currently selected gets a check mark.
                                    null
                                },
                            )
                        }
                    }
                }
                // Non-digit characters, pasted ones included, are removed, so entering 128,000
                // leaves 128000.
                OutlinedTextField(
                    value = contextWindow,
                    // Digits only, capped at nine so the value always fits an Int.
                    onValueChange = { raw -> contextWindow = raw.filter(Char::isDigit).take(9) },
                    label = { Text("Context window (tokens)") },
                    singleLine = true,
                    supportingText = {
                        if (contextValue > 0) {
                            // Live preview using the row formatter, so 131072 shows "131k";
                            // nothing shows while the value is empty or zero.
                            Text(
                                text = formatTokenCount(contextValue),
                                style = AiTheme.type.caption,
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
                EditorFlagRow(
                    label = "Supports tool use",
                    checked = supportsTools,
                    onChange = { supportsTools = it },
                )
                EditorFlagRow(
                    label = "Supports vision",
                    checked = supportsVision,
                    onChange = { supportsVision = it },
                )
                // Seeded on for a new entry, so an added model is visible to clients unless this
                // box is cleared.
                EditorFlagRow(
                    label = "Enabled (visible to clients)",
                    checked = enabled,
                    onChange = { enabled = it },
                )
                // Shown under the fields only after a failed save; pressing Save again clears it
                // first.
                lineError?.let {
                    Text(
                        text = it,
                        style = AiTheme.type.caption,
                        color = AiTheme.colors.danger.fg,
                    )
                }
            }
        },
        confirmButton = {
            PrimaryButton(
                text = if (seed.isEdit) "Save" else "Create",
                onClick = {
                    saving = true
                    lineError = null
                    onSave(
                        UpsertGatewayModelRequest(
                            modelId = modelId,
                            displayName = displayName.trim(),
                            vendor = vendor,
                            contextWindowTokens = contextValue,
                            supportsTools = supportsTools,
                            supportsVision = supportsVision,
                            enabled = enabled,
                        ),
                    ) { error ->
                        saving = false
                        // Runs once the screen's coroutine has finished the upsert. Null after a
                        // success clears the line, and a message shows it and makes Save usable
                        // again.
                        lineError = error
                    }
                },
                enabled = canSave && !saving,
                loading = saving,
            )
        },
        dismissButton = {
            GhostButton(text = "Cancel", onClick = onDismiss, enabled = !saving)
        },
    )
}

/** A checkbox followed by its label, for the editor's boolean fields. */
@Composable
private fun EditorFlagRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
        modifier = Modifier.fillMaxWidth(),
    ) {
        // Only the checkbox reacts to taps; the label text has no click handler of its own.
        Checkbox(checked = checked, onCheckedChange = onChange)
        Text(
            text = label,
            style = AiTheme.type.body,
            color = AiTheme.colors.textPrimary,
        )
    }
}

/**
 * The enable/disable confirm dialog. While the request runs it refuses to dismiss; a failure
 * stays in the dialog beneath the explanation.
 */
@Composable
private fun ToggleConfirmDialog(
    pending: PendingToggle,
    onDismiss: () -> Unit,
    onConfirm: ((errorOrNull: String?) -> Unit) -> Unit,
) {
    // Works like saving in the editor: set by the confirm click, cleared by the screen's callback.
    var confirming by remember { mutableStateOf(false) }
    var lineError by remember { mutableStateOf<String?>(null) }
    // Ignored while the request runs, so the callback always returns to a dialog that is still
    // open.
    AlertDialog(
        onDismissRequest = { if (!confirming) onDismiss() },
        title = {
            Text(
                text = if (pending.target) "Enable model?" else "Disable model?",
                style = AiTheme.type.title,
            )
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                horizontalAlignment = Alignment.Start,
            ) {
                // Names the entry by modelId and describes the effect of the target state, not the
                // current one.
                Text(
                    text = if (pending.target) {
                        "\"${pending.model.modelId}\" will reappear in every client's " +
                            "GET /api/ai/models and become routable through the gateway."
                    } else {
                        "\"${pending.model.modelId}\" will disappear from GET /api/ai/models. " +
                            "This is a soft disable — usage history is kept and the entry can " +
                            "be re-enabled any time."
                    },
                    style = AiTheme.type.body,
                    color = AiTheme.colors.textSecondary,
                )
                // Appears only after a failed attempt and is cleared on the next click.
                lineError?.let {
                    Text(
                        text = it,
                        style = AiTheme.type.caption,
                        color = AiTheme.colors.danger.fg,
                    )
                }
            }
        },
        confirmButton = {
            val label = if (pending.target) "Enable" else "Disable"
            val onClick: () -> Unit = {
                confirming = true
                lineError = null
                onConfirm { error ->
                    confirming = false
                    // A null here follows a success, and the screen then clears pendingToggle when
                    // the service state carries no error.
                    lineError = error
                }
            }
            if (pending.target) {
                // Enabling uses the primary style and disabling the danger style; both share the
                // same click handler and in-flight state.
                PrimaryButton(
                    text = label,
                    onClick = onClick,
                    enabled = !confirming,
                    loading = confirming,
                )
            } else {
                DangerButton(
                    text = label,
                    onClick = onClick,
                    enabled = !confirming,
                    loading = confirming,
                )
            }
        },
        dismissButton = {
            GhostButton(text = "Cancel", onClick = onDismiss, enabled = !confirming)
        },
    )
}
