/*
 * Shows the marketplace screen, where a signed-in user browses listings of one kind, filtered by a
 * search query, and installs, updates or removes them. MarketplaceScreen reads the service's state
 * flow and asks the service to browse again whenever the kind or the query changes. It renders
 * exactly one of four views: loading, error, empty, or a list of cards. Each card delegates to
 * InstallActions for its header action and to ListingDetail for the expanded body. The screen owns
 * the expanded row, the busy row and the local error message, and passes them down as flags and
 * callbacks.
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

import com.seldaro.ai.LocalIsAuthenticated
import com.seldaro.ai.agent.AgentDefinition
import com.seldaro.ai.marketplace.MarketplaceKind
import com.seldaro.ai.marketplace.MarketplaceListing
import com.seldaro.ai.marketplace.MarketplaceService
import com.seldaro.ai.packs.DomainPackManifest
import com.seldaro.ai.packs.PackToolSpec
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.components.EmptyStateView
import com.seldaro.ai.ui.components.KeyValueRow
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Marketplace browse + install. Sign-in gated: listings are only loaded for an authenticated user.
 */
@Composable
fun MarketplaceScreen(service: MarketplaceService) {
    // Read once per composition; a change in sign-in status recomposes the screen and flips the
    // gate below.
    val isAuthenticated = LocalIsAuthenticated.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(AiSpacing.xl),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        PageHeader(
            title = "Marketplace",
            subtitle = "Curated agents and domain packs — installed as files your registries already load",
        )

        if (!isAuthenticated) {
            EmptyStateView(
                title = "Sign in to browse the marketplace",
                description = "Marketplace listings come from your Seldaro workspace. Sign in from Account → Sign in, then come back here.",
                icon = Icons.Default.Lock,
            )
            // Returning here skips everything below, so no state is collected and no browse is
            // launched until the user is authenticated.
            return@Column
        }

        // Drives the loading, error, empty and list branches below; the service updates it as
        // browse, install and uninstall run.
        val state by service.state.collectAsState()
        var kind by remember { mutableStateOf(MarketplaceKind.Agent) }
        var query by remember { mutableStateOf("") }
        var errorMessage by remember { mutableStateOf<String?>(null) }
        // Holds at most one templateId, so expanding a card collapses whichever card was open
        // before.
        var expandedId by remember { mutableStateOf<String?>(null) }
        // Marks the row whose install or uninstall job is running; its card shows a loading button
        // and hides Remove.
        var busyId by remember { mutableStateOf<String?>(null) }
        val scope = rememberCoroutineScope()

        // Re-browse when the kind filter or the query changes.
        LaunchedEffect(kind, query) {
            // Debounce typed queries so each keystroke does not trigger a fetch.
            if (query.isNotBlank()) delay(300)
            // A blank query, including whitespace only, browses with null and skips the delay.
            // Because the effect restarts whenever kind or query changes, a new keystroke cancels
            // the pending 300 ms wait, and only the last query after a pause is fetched.
            service.browse(kind, query.ifBlank { null })
        }

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        ) {
            FilterChip(
                selected = kind == MarketplaceKind.Agent,
                onClick = { kind = MarketplaceKind.Agent },
                label = { Text("Agents") },
            )
            FilterChip(
                selected = kind == MarketplaceKind.Pack,
                onClick = { kind = MarketplaceKind.Pack },
                label = { Text("Packs") },
            )
            // Takes one share of the leftover width while the search field takes two, which pushes
            // the field toward the right edge.
            Spacer(Modifier.weight(1f))
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.weight(2f),
                textStyle = AiTheme.type.body,
                placeholder = { Text("security, devops, finance…") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                singleLine = true,
            )
        }

        Spacer(Modifier.height(AiSpacing.lg))
        // Shows install and remove failures, which are kept apart from state.error so that a
        // failed install does not replace the list. Dismissing the banner clears it.
        errorMessage?.let {
            ErrorBanner(message = it, onDismiss = { errorMessage = null })
            Spacer(Modifier.height(AiSpacing.sm))
        }

        // Order matters: loading hides any error or list, an error hides the list, and an empty
        // result shows the placeholder. Only one branch renders.
        if (state.isLoading) {
            LoadingState(label = "Loading marketplace…")
            return@Column
        }
        if (state.error != null) {
            ErrorBanner(
                message = state.error!!,
                onRetry = { scope.launch { service.browse(kind, query.ifBlank { null }) } },
            )
            return@Column
        }
        if (state.listings.isEmpty()) {
            EmptyStateView(
                title = if (kind == MarketplaceKind.Agent) "No agents published yet" else "No packs published yet",
                description = "Approved marketplace templates will appear here. Curated first-party entries land first; community publishing opens with review.",
                icon = Icons.Default.Storefront,
            )
            return@Column
        }

        SectionLabel(if (kind == MarketplaceKind.Agent) "Agents" else "Domain packs")
        Spacer(Modifier.height(AiSpacing.sm))
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        ) {
            // Rows are keyed by templateId, so expansion and busy state stay with the same listing
            // when the list reloads. LazyColumn needs each key to be distinct within listings.
            items(state.listings, key = { it.template.templateId }) { listing ->
                MarketplaceListingCard(
                    listing = listing,
                    expanded = expandedId == listing.template.templateId,
                    busy = busyId == listing.template.templateId,
                    onToggleExpand = {
                        expandedId = if (expandedId == listing.template.templateId) null
                        else listing.template.templateId
                    },
                    onInstall = {
                        scope.launch {
                            // busyId holds one id; each job clears it only if it still names
                            // this row, so a finished job leaves a later row's spinner alone.
                            busyId = listing.template.templateId
                            try {
                                // getOrThrow turns a failed Result into an exception, so the catch
                                // below handles both thrown errors and returned failures.
                                service.install(listing.template).getOrThrow()
                            } catch (e: Exception) {
                                // An exception without a message still produces a visible banner.
                                errorMessage = e.message ?: "Install failed"
                            } finally {
                                if (busyId == listing.template.templateId) busyId = null
                            }
                        }
                    },
                    onUninstall = {
                        scope.launch {
                            busyId = listing.template.templateId
                            try {
                                // When payloadId is null, the job returns from inside the try
                                // without calling the service. The finally block still runs, so
                                // busyId is cleared.
                                service.uninstall(listing.payloadId ?: return@launch, listing.kind).getOrThrow()
                            } catch (e: Exception) {
                                errorMessage = e.message ?: "Remove failed"
                            } finally {
                                // Clears busyId only when it still names this row. A finished job
                                // therefore leaves the spinner of a row started later untouched.
                                if (busyId == listing.template.templateId) busyId = null
                            }
                        }
                    },
                )
            }
        }
    }
}

@Composable
internal fun MarketplaceListingCard(
    listing: MarketplaceListing,
    expanded: Boolean,
    busy: Boolean,
    onToggleExpand: () -> Unit,
    onInstall: () -> Unit,
    onUninstall: () -> Unit,
) {
    // The card reads only what it needs from listing and from its template; every action is routed
    // back through the callbacks.
    val t = listing.template
    PanelCard(contentPadding = PaddingValues(AiSpacing.lg), onClick = onToggleExpand) {
        // Header row
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.md),
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                    // The title falls back in order: a blank name shows payloadId, and if that is
                    // also null, templateId.
                    Text(t.name.ifBlank { listing.payloadId ?: t.templateId }, style = AiTheme.type.heading, color = AiTheme.colors.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    StatusPill(
                        text = if (t.isBuiltin) "First-party" else "Community",
                        status = if (t.isBuiltin) AiStatus.Info else AiStatus.Neutral,
                    )
                    // Approved listings get no review pill. Rejected shows as danger, submitted as
                    // warning, and any other status as neutral, with its raw text.
                    if (t.reviewStatus != "approved") {
                        StatusPill(
                            text = t.reviewStatus,
                            status = when (t.reviewStatus) {
                                "rejected" -> AiStatus.Danger
                                "submitted" -> AiStatus.Warning
                                else -> AiStatus.Neutral
                            },
                        )
                    }
                }
                if (t.description.isNotBlank()) {
                    Text(t.description, style = AiTheme.type.caption, color = AiTheme.colors.textSecondary, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                // For example, payloadVersion "1.2", installCount 40 and payloadId "sec-pack" give
                // "v1.2 · 40 installs · sec-pack". A null version shows "v?", and a null payloadId
                // drops the last segment.
                val versionLine = "v" + (listing.payloadVersion ?: "?") +
                    " · ${t.installCount} installs" +
                    (listing.payloadId?.let { " · $it" } ?: "")
                Text(versionLine, style = AiTheme.type.codeSmall, color = AiTheme.colors.textTertiary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }

            InstallActions(listing = listing, busy = busy, onInstall = onInstall)
        }

        // Expanded detail
        if (expanded) {
            Spacer(Modifier.height(AiSpacing.md))
            // The same busy flag is passed on, so Remove disappears while an install or uninstall
            // job runs for this row.
            ListingDetail(listing, busy = busy, onUninstall = onUninstall)
        }
    }
}

@Composable
private fun InstallActions(
    listing: MarketplaceListing,
    busy: Boolean,
    onInstall: () -> Unit,
) {
    // The first matching case wins. A listing that is both installed and has an update shows
    // Update. An unreadable payload or a built-in collision shows a pill with no button, whatever
    // the install state.
    when {
        listing.payloadError != null -> StatusPill("Invalid payload", AiStatus.Danger)
        listing.collidesWithBuiltin -> StatusPill("Conflicts with built-in", AiStatus.Warning)
        listing.updateAvailable -> PrimaryButton(text = "Update", onClick = onInstall, loading = busy, size = AiButtonSize.Compact)
        // Disabled with a no-op click. Removal is reached only from the expanded detail.
        listing.isInstalled -> GhostButton(text = "Installed", onClick = {}, enabled = false, size = AiButtonSize.Compact)
        else -> PrimaryButton(text = "Install", onClick = onInstall, loading = busy, size = AiButtonSize.Compact)
    }
}

@Composable
private fun ListingDetail(
    listing: MarketplaceListing,
    busy: Boolean,
    onUninstall: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
        val payloadError = listing.payloadError
        // A payload error takes precedence over both summaries. An agent definition is preferred
        // over a pack manifest when both are present, and nothing is shown when neither is
        // present.
        when {
            payloadError != null ->
                ErrorBanner(message = "Payload could not be read: $payloadError", status = AiStatus.Warning)
            listing.agentDefinition != null -> AgentScopeSummary(listing.agentDefinition!!)
            listing.packManifest != null -> PackToolSummary(listing.packManifest!!)
        }
        // Shown only when the listing reports an installed version, independent of the summary
        // branch above.
        listing.installedVersion?.let {
            KeyValueRow(key = "Installed version", value = it, mono = true)
        }
        // Hidden while busy so that a second job cannot start on the same row before the first one
        // clears busyId.
        if (listing.isInstalled && !busy) {
            Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                GhostButton(text = "Remove", onClick = onUninstall, size = AiButtonSize.Compact)
            }
        }
    }
}

@Composable
private fun AgentScopeSummary(definition: AgentDefinition) {
    val scope = definition.toolScope
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
        SectionLabel("Tool scope")
        KeyValueRow("Pack", definition.packId ?: "None")
        KeyValueRow(
            "Tools",
            scope.allowedTools?.let { "${it.size} allowed" } ?: "All runtime tools (staging still applies)",
        )
        scope.allowedTools?.takeIf { it.isNotEmpty() }?.let {
            Text(it.joinToString(", "), style = AiTheme.type.codeSmall, color = AiTheme.colors.textTertiary)
        }
        KeyValueRow(
            "Execute commands",
            value = if (scope.allowExec) "Allowed" else "Denied",
            valueColor = if (scope.allowExec) AiTheme.colors.warning.fg else AiTheme.colors.success.fg,
        )
        KeyValueRow(
            "Write scope",
            scope.writePathGlobs?.joinToString(", ") ?: "Staged review (default)",
            mono = scope.writePathGlobs != null,
        )
    }
}

@Composable
private fun PackToolSummary(manifest: DomainPackManifest) {
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
        SectionLabel("Tools & scopes")
        KeyValueRow("Domain", manifest.domain)
        if (manifest.requiredScopes.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
                // At most the first six scopes are shown as pills. Any scope starting with "WRITE"
                // is tinted as a warning.
                manifest.requiredScopes.take(6).forEach { s ->
                    StatusPill(s, if (s.startsWith("WRITE")) AiStatus.Warning else AiStatus.Neutral)
                }
            }
        }
        manifest.tools.forEach { spec: PackToolSpec ->
            Text(
                buildString {
                    append(spec.name)
                    spec.requiredScope?.let { append(" — $it") }
                    // For example, a tool "scan" with scope "READ_FS" and readOnly false renders
                    // "scan — READ_FS · mutating (approval-gated)".
                    if (!spec.readOnly) append(" · mutating (approval-gated)")
                },
                style = AiTheme.type.codeSmall,
                color = AiTheme.colors.textTertiary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The row is skipped when agents is null or empty.
        manifest.agents?.takeIf { it.isNotEmpty() }?.let {
            KeyValueRow("Works with", it.joinToString(", "))
        }
    }
}
