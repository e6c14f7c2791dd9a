/*
 * Builds the account settings screen as a lazy column of five cards: appearance, workspace,
 * privacy, data and session. AccountScreen takes the appearance, the sign-in flag and one callback
 * per action, and reads the rest from an AccountScreenState, which by default is built from
 * Koin-injected dependencies and the app view model. One SnackbarHostState created by the screen
 * is passed down, so the privacy toggles and the data-folder action report through the same
 * snackbar. Clearing the cache and signing out each open a confirmation dialog first, and only the
 * confirm button calls the caller's callback. The top-level helpers map AppAppearance to and from
 * its stored string key.
 */
package com.seldaro.ai.ui.profile

import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp

import com.russhwolf.settings.Settings
import com.seldaro.ai.SeldaroAiIdentity
import com.seldaro.ai.telemetry.Telemetry
import com.seldaro.ai.ui.components.DangerButton
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.screens.settings.TelemetryToggle
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.AppViewModel
import com.seldaro.business.feature.business.repository.BusinessRepository

import kotlinx.coroutines.launch

import java.io.File

import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/** AppAppearance ↔ persisted key. */
val AppAppearance.storageKey: String get() = when (this) {
    // Each variant maps to a distinct lowercase key. appAppearanceFromKey reverses this mapping,
    // so the two round-trip for all three variants.
    AppAppearance.Light  -> "light"
    AppAppearance.Dark   -> "dark"
    AppAppearance.System -> "system"
}

/** Inverse of [storageKey]. Defaults to Light for unknown values. */
fun appAppearanceFromKey(key: String?): AppAppearance = when (key) {
    "dark"   -> AppAppearance.Dark
    "system" -> AppAppearance.System
    else     -> AppAppearance.Light
}

const val APPEARANCE_STORAGE_KEY: String = "app_appearance"
const val AUTO_REINDEX_PREF_KEY: String = "auto_reindex_enabled"

/**
 * The leading "~/" is not a real path prefix. The data-folder action replaces "~" with the
 * user.home system property before building a file URI.
 */
private const val DEFAULT_DATA_FOLDER: String = "~/.seldaro-ai/"

/**
 * "Account" screen: appearance, workspace, privacy, local data and session.
 * The "Sign out" / "Sign in" button is the only thing that varies with [isAuthenticated].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountScreen(
    appearance: AppAppearance,
    onAppearanceChange: (AppAppearance) -> Unit,
    onBack: () -> Unit,
    onSwitchWorkspacePressed: () -> Unit = {},
    onCreateWorkspacePressed: () -> Unit = {},
    onClearCachePressed: () -> Unit = {},
    onNoticesPressed: () -> Unit = {},
    onSignOutPressed: () -> Unit = {},
    onSignInPressed: () -> Unit = {},
    isAuthenticated: Boolean = false,
    state: AccountScreenState = rememberAccountScreenState(),
) {
    // This host is remembered across recompositions and shared. PrivacyCard shows its auto-reindex
    // messages here, and the data-folder action shows its failure message here.
    val snackbarHostState = remember { SnackbarHostState() }
    // showSnackbar is a suspend function, so click handlers launch it in this scope. The scope is
    // tied to this composition, so pending snackbar jobs are cancelled when the screen leaves
    // composition.
    val coroutineScope = rememberCoroutineScope()
    // Read once here and used inside the data-folder lambda. Reading a CompositionLocal is only
    // allowed in composable code, not inside the click handler itself.
    val uriHandler = LocalUriHandler.current
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Account", style = AiTheme.type.title) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(innerPadding),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = AiSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(AiSpacing.md),
        ) {
            // Every item has a fixed string key, so each card keeps its identity and any
            // remembered state (such as the dialog flags in DataCard and SessionCard) across
            // recompositions.
            item(key = "appearance") {
                AppearanceCard(selected = appearance, onSelect = onAppearanceChange)
            }
            item(key = "workspace") {
                WorkspaceCard(
                    state = state,
                    onSwitchWorkspacePressed = onSwitchWorkspacePressed,
                    onCreateWorkspacePressed = onCreateWorkspacePressed,
                )
            }
            item(key = "privacy") {
                PrivacyCard(state = state, snackbarHostState = snackbarHostState)
            }
            item(key = "data") {
                // The path is expanded only when it is exactly "~" or starts with "~/". For
                // example, with a user.home of "/home/u", "~/.x/" becomes "/home/u/.x/". A path
                // like "~other/x" or an absolute path is passed through unchanged. The result is
                // turned into a file URI and handed to the platform URI handler.
                DataCard(
                    onOpenDataFolder = {
                        val folderPath = state.dataFolderPath.let { p ->
                            if (p == "~" || p.startsWith("~/")) System.getProperty("user.home") + p.substring(1) else p
                        }
                        runCatching { uriHandler.openUri(File(folderPath).toURI().toString()) }
                            .onFailure {
                                // runCatching catches any exception from the path expansion or
                                // from openUri. The message then shows the unexpanded
                                // dataFolderPath, not the expanded one.
                                coroutineScope.launch {
                                    snackbarHostState.showSnackbar(
                                        message = "Couldn't open ${state.dataFolderPath} in your file manager.",
                                    )
                                }
                            }
                    },
                    onClearCachePressed = onClearCachePressed,
                    onNoticesPressed = onNoticesPressed,
                )
            }
            item(key = "session") {
                // Only the appearance value and isAuthenticated come from parameters. The
                // workspace name, the toggles and the version strings all come from state.
                SessionCard(
                    isAuthenticated = isAuthenticated,
                    onSignOutPressed = onSignOutPressed,
                    onSignInPressed = onSignInPressed,
                    appVersion = state.appVersionName,
                    sdkVersion = state.sdkVersionName,
                )
            }
        }
    }
}

/**
 * Supplies the default state for AccountScreen. Callers can pass their own AccountScreenState
 * instead, for example to avoid Koin.
 */
@Composable
private fun rememberAccountScreenState(): AccountScreenState {
    val business = koinInject<BusinessRepository>()
    val telemetry = koinInject<Telemetry>()
    val settings = koinInject<Settings>()
    val appViewModel = koinViewModel<AppViewModel>()
    // The state is rebuilt only when one of the four injected objects changes identity. Otherwise
    // the same instance is reused on every recomposition.
    return remember(business, telemetry, settings, appViewModel) {
        AccountScreenState(
            myBusiness = business.myBusiness,
            telemetry = telemetry,
            autoReindexEnabled = appViewModel.autoReindexEnabled,
            dataFolderPath = DEFAULT_DATA_FOLDER,
            appVersionName = SeldaroAiIdentity.VERSION_NAME,
            sdkVersionName = SeldaroAiIdentity.SDK_VERSION,
            settings = settings,
            onAutoReindexChange = { appViewModel.setAutoReindexEnabled(it) },
        )
    }
}

// ─── Appearance ───

@Composable
private fun AppearanceCard(
    selected: AppAppearance,
    onSelect: (AppAppearance) -> Unit,
) {
    // Acts as a radio group. Exactly one option is marked, chosen by an `is` check against the
    // current appearance, and every tap goes straight to onSelect without local state.
    SectionCard {
        SectionTitle("Appearance")
        Spacer(Modifier.height(AiSpacing.md))
        AppearanceOption("Light", selected is AppAppearance.Light) { onSelect(AppAppearance.Light) }
        AppearanceOption("Dark", selected is AppAppearance.Dark) { onSelect(AppAppearance.Dark) }
        AppearanceOption("Follow system", selected is AppAppearance.System) {
            onSelect(AppAppearance.System)
        }
    }
}

@Composable
private fun AppearanceOption(label: String, selected: Boolean, onClick: () -> Unit) {
    // The whole row is clickable, so tapping the label selects the option as well as tapping the
    // radio circle.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 0.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Uses the same onClick as the row, so both tap targets fire one callback with the same
        // value.
        RadioButton(selected = selected, onClick = onClick)
        Spacer(Modifier.size(AiSpacing.sm))
        Text(text = label, style = AiTheme.type.body, color = AiTheme.colors.textPrimary)
    }
}

// ─── Workspace ───

@Composable
private fun WorkspaceCard(
    state: AccountScreenState,
    onSwitchWorkspacePressed: () -> Unit,
    onCreateWorkspacePressed: () -> Unit,
) {
    // myBusiness is collected with collectAsState and no initial value, so it must be a StateFlow.
    // The card recomposes whenever the current workspace changes.
    val business by state.myBusiness.collectAsState()
    SectionCard {
        SectionTitle("Workspace")
        Spacer(Modifier.height(AiSpacing.sm))
        // A blank or whitespace-only name shows the placeholder text instead of an empty line.
        Text(
            text = business.name.ifBlank { "No workspace selected" },
            style = AiTheme.type.bodyStrong,
            color = AiTheme.colors.textPrimary,
        )
        Spacer(Modifier.height(AiSpacing.md))
        SecondaryButton(
            text = "Switch workspace",
            onClick = onSwitchWorkspacePressed,
            modifier = Modifier.fillMaxWidth(),
            icon = Icons.Default.SwapHoriz,
        )
        Spacer(Modifier.height(AiSpacing.sm))
        SecondaryButton(
            text = "Create new workspace",
            onClick = onCreateWorkspacePressed,
            modifier = Modifier.fillMaxWidth(),
            icon = Icons.Default.Add,
        )
    }
}

// ─── Privacy & data ───

@Composable
private fun PrivacyCard(
    state: AccountScreenState,
    snackbarHostState: SnackbarHostState,
) {
    SectionCard {
        SectionTitle("Privacy")
        Spacer(Modifier.height(AiSpacing.md))
        // Telemetry is nullable in the state. When it is bound, a live switch is shown. When it is
        // null, a static row is shown that always reads "Off".
        val tele = state.telemetry
        if (tele != null) {
            // The switch's checked value comes only from this flow. After TelemetryToggle.set is
            // called, the switch changes only when the flow emits the new value.
            val enabled by TelemetryToggle.enabledFlow(tele).collectAsState()
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "Anonymous telemetry",
                        style = AiTheme.type.bodyStrong,
                        color = AiTheme.colors.textPrimary,
                    )
                    Text(
                        text = "Event names + a random install ID. No code, paths, or filenames.",
                        style = AiTheme.type.caption,
                        color = AiTheme.colors.textSecondary,
                    )
                }
                // The switch is controlled. Its onCheckedChange only forwards the requested value
                // and keeps no local copy.
                Switch(
                    checked = enabled,
                    onCheckedChange = { TelemetryToggle.set(tele, it) },
                )
            }
        } else {
            // Telemetry not bound — read-only display
            ReadOnlyPrivacyRow(
                label = "Anonymous telemetry",
                description = "Configure in ~/.seldaro-ai/telemetry.json",
            )
        }
        Spacer(Modifier.height(AiSpacing.md))
        HorizontalDivider(color = AiTheme.colors.borderSubtle)
        Spacer(Modifier.height(AiSpacing.md))
        // Like the telemetry switch, this one is driven entirely by the collected flow. If
        // onAutoReindexChange ignored the request, the switch would snap back on the next
        // recomposition.
        val autoReindex by state.autoReindexEnabled.collectAsState()
        val coroutineScope = rememberCoroutineScope()
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Auto-reindex on file change",
                    style = AiTheme.type.bodyStrong,
                    color = AiTheme.colors.textPrimary,
                )
                Text(
                    text = "Watches your indexed folders and reindexes after 30s of quiet.",
                    style = AiTheme.type.caption,
                    color = AiTheme.colors.textSecondary,
                )
            }
            // The snackbar text uses the requested value right away, without waiting for the flow
            // to confirm it. A rejected change would still announce "enabled" or "disabled".
            Switch(
                checked = autoReindex,
                onCheckedChange = { enabled ->
                    state.onAutoReindexChange(enabled)
                    coroutineScope.launch {
                        snackbarHostState.showSnackbar(
                            message = if (enabled) "Auto-reindex enabled" else "Auto-reindex disabled",
                        )
                    }
                },
            )
        }
    }
}

@Composable
private fun ReadOnlyPrivacyRow(label: String, description: String) {
    // Used only when no Telemetry instance is available. It takes no state, so the trailing label
    // is fixed at "Off" whatever the config file says.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Default.Info,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = AiTheme.colors.textSecondary,
        )
        Spacer(Modifier.size(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(label, style = AiTheme.type.bodyStrong, color = AiTheme.colors.textPrimary)
            Text(description, style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
        }
        Text(
            text = "Off",
            style = AiTheme.type.caption,
            color = AiTheme.colors.textTertiary,
        )
    }
}

// ─── Data & storage ───

@Composable
private fun DataCard(
    onOpenDataFolder: () -> Unit,
    onClearCachePressed: () -> Unit,
    onNoticesPressed: () -> Unit,
) {
    // This flag is local to DataCard and starts false. "Clear local cache" only sets it true, so
    // the actual clearing happens only through the dialog's confirm button.
    var showClearConfirm by remember { mutableStateOf(false) }
    SectionCard {
        SectionTitle("Data")
        Spacer(Modifier.height(AiSpacing.md))
        DataActionRow(
            icon = Icons.Default.FolderOpen,
            label = "Open data folder",
            onClick = onOpenDataFolder,
        )
        Spacer(Modifier.height(6.dp))
        DataActionRow(
            icon = Icons.Default.DeleteSweep,
            label = "Clear local cache",
            onClick = { showClearConfirm = true },
            destructive = true,
        )
        Spacer(Modifier.height(6.dp))
        DataActionRow(
            icon = Icons.AutoMirrored.Filled.OpenInNew,
            label = "Open-source notices",
            onClick = onNoticesPressed,
        )
    }

    // The dialog is emitted after the card, not inside it. Dismissing it by tapping outside, or by
    // Cancel, only resets the flag and never calls onClearCachePressed.
    if (showClearConfirm) {
        AlertDialog(
            onDismissRequest = { showClearConfirm = false },
            icon = { Icon(Icons.Default.DeleteSweep, contentDescription = null) },
            title = { Text("Clear local cache?") },
            text = {
                Text(
                    "This wipes embeddings and extracted text. Your files on disk are untouched, " +
                        "but you'll need to reindex folders to use them again.",
                )
            },
            confirmButton = {
                DangerButton(
                    text = "Clear cache",
                    onClick = {
                        showClearConfirm = false
                        onClearCachePressed()
                    },
                )
            },
            dismissButton = {
                GhostButton("Cancel", onClick = { showClearConfirm = false })
            },
        )
    }
}

@Composable
private fun DataActionRow(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    label: String,
    onClick: () -> Unit,
    destructive: Boolean = false,
) {
    // The destructive flag only changes the button style to DangerButton. Every row calls its
    // onClick directly.
    if (destructive) {
        DangerButton(
            text = label,
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            icon = icon,
        )
    } else {
        SecondaryButton(
            text = label,
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            icon = icon,
        )
    }
}

// ─── Session ───

@Composable
private fun SessionCard(
    isAuthenticated: Boolean,
    onSignOutPressed: () -> Unit,
    onSignInPressed: () -> Unit,
    appVersion: String,
    sdkVersion: String,
) {
    SectionCard {
        SectionTitle("Session")
        Spacer(Modifier.height(AiSpacing.md))
        // The Sign out / Sign in button is the only part of this card that depends on
        // isAuthenticated. The version line and model details below render either way.
        if (isAuthenticated) {
            // This is remembered inside the authenticated branch, so it leaves composition with
            // that branch. If isAuthenticated goes false and back to true, the dialog starts
            // closed again.
            var showConfirm by remember { mutableStateOf(false) }
            DangerButton(
                text = "Sign out",
                onClick = { showConfirm = true },
                modifier = Modifier.fillMaxWidth(),
                icon = Icons.Default.Logout,
            )
            // Sign-out needs two taps: the card button opens this dialog, and only its confirm
            // button calls onSignOutPressed, after closing the dialog.
            if (showConfirm) {
                AlertDialog(
                    onDismissRequest = { showConfirm = false },
                    icon = { Icon(Icons.Default.Logout, contentDescription = null) },
                    title = { Text("Sign out?") },
                    text = { Text("Local-first mode stays available — your library, embeddings, and config remain on disk.") },
                    confirmButton = {
                        DangerButton(
                            "Sign out",
                            onClick = {
                                showConfirm = false
                                onSignOutPressed()
                            },
                        )
                    },
                    dismissButton = {
                        GhostButton("Cancel", onClick = { showConfirm = false })
                    },
                )
            }
        } else {
            // Unlike sign-out, sign-in calls its callback directly with no confirmation dialog.
            PrimaryButton(
                text = "Sign in to Seldaro",
                onClick = onSignInPressed,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        Spacer(Modifier.height(AiSpacing.md))
        HorizontalDivider(color = AiTheme.colors.borderSubtle)
        Spacer(Modifier.height(AiSpacing.md))
        // The two versions come from AccountScreenState. By default these are
        // SeldaroAiIdentity.VERSION_NAME and SDK_VERSION.
        Text(
            text = "Seldaro AI v$appVersion · SDK $sdkVersion",
            style = AiTheme.type.caption,
            color = AiTheme.colors.textSecondary,
        )
        Spacer(Modifier.height(AiSpacing.sm))
        // Adds static model details and two external links below the version line. It takes no
        // parameters, so its content does not change with the session state.
        SeldaroModelLineageBlock()
    }
}

// ─── Helpers ───

@Composable
private fun SeldaroModelLineageBlock() {
    // Read once here and passed into each LineageLinkRow, so every row opens links through the
    // same handler.
    val uriHandler = LocalUriHandler.current
    Text(
        "Active model: Seldaro Pro v1",
        style = AiTheme.type.bodyStrong,
        color = AiTheme.colors.textPrimary,
    )
    Text(
        "  base: Qwen 2.5 3B Instruct",
        style = AiTheme.type.caption,
        color = AiTheme.colors.textSecondary,
    )
    // These lines are fixed string literals. Nothing on this screen reads them from the loaded
    // model or from state.
    Text(
        "  trained: ~10B (LoRA r64/α128, 3 epochs)",
        style = AiTheme.type.caption,
        color = AiTheme.colors.textSecondary,
    )
    Spacer(Modifier.height(6.dp))
    Text(
        "Research model: Seldaro Research v1 (125M)",
        style = AiTheme.type.bodyStrong,
        color = AiTheme.colors.textPrimary,
    )
    Text(
        "GPT-2-style decoder, 12L/768H/12H, RoPE + RMSNorm + SwiGLU, trained from random init " +
            "on ~3B tokens of TinyStories + Wiki + StackExchange. Quality is modest — this is a " +
            "transparency artefact, not the main chat model.",
        style = AiTheme.type.caption,
        color = AiTheme.colors.textSecondary,
    )
    Spacer(Modifier.height(AiSpacing.sm))
    // Each link row opens its url through the platform URI handler when tapped anywhere along the
    // row.
    LineageLinkRow(
        label = "Open research weights ↗",
        url = "https://huggingface.co/example-org/research-125m",
        uriHandler = uriHandler,
    )
    LineageLinkRow(
        label = "Open training pipeline ↗",
        url = "https://github.com/example-org/ai/tree/main/training",
        uriHandler = uriHandler,
    )
}

@Composable
private fun LineageLinkRow(
    label: String,
    url: String,
    uriHandler: androidx.compose.ui.platform.UriHandler,
) {
    // Any exception from openUri is caught and discarded. A failed open gives no snackbar here,
    // unlike the data-folder action in AccountScreen.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { runCatching { uriHandler.openUri(url) } }
            .padding(horizontal = 0.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and label share the accent color, so the row reads as one link.
        Icon(
            Icons.AutoMirrored.Filled.OpenInNew,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = AiTheme.colors.accent,
        )
        Spacer(Modifier.size(6.dp))
        Text(label, style = AiTheme.type.caption, color = AiTheme.colors.accent)
    }
}

/**
 * Gives every card on this screen the same full width and 20dp inner padding, with content laid
 * out in the card's own container.
 */
@Composable
private fun SectionCard(content: @Composable () -> Unit) {
    PanelCard(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(20.dp)) {
        content()
    }
}

/**
 * Delegates to the shared SectionLabel component, so all five cards use the same heading style.
 */
@Composable
private fun SectionTitle(label: String) {
    com.seldaro.ai.ui.components.SectionLabel(label)
}
