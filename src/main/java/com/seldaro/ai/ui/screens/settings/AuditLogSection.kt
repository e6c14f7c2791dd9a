/*
 * Shows the organisation audit log in Settings, or nothing until the policy manager reports a
 * successful fetch. Access is worked out from the policy entitlements and the subscription tier.
 * When access is not Denied, a LaunchedEffect loads the entries into local state. Actor and action
 * lists, the filtered list and the current page are then derived from that state on each
 * recomposition. All state lives in AuditLogSection and flows down to stateless helpers (filter
 * row, dropdown pickers, pager, row), which report changes back through callbacks. Every filter
 * change also resets the page index to 0.
 */
package com.seldaro.ai.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.ai.auth.SubscriptionRepository
import com.seldaro.ai.policy.AuditLogAccess
import com.seldaro.ai.policy.AuditLogEntry
import com.seldaro.ai.policy.OrgPolicyManager
import com.seldaro.ai.policy.auditActions
import com.seldaro.ai.policy.auditActors
import com.seldaro.ai.policy.auditLogAccess
import com.seldaro.ai.policy.auditPage
import com.seldaro.ai.policy.auditPageCount
import com.seldaro.ai.policy.filterAuditLog
import com.seldaro.ai.policy.prettifyAuditAction
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import org.koin.compose.koinInject

/**
 * Settings ▸ **Audit Log** — the organisation's audit log.
 *
 * ### Visibility
 *
 * Hidden entirely until [OrgPolicyManager]'s last server fetch succeeds. Workspaces whose plan
 * doesn't include the audit log see an upgrade notice instead. Otherwise the log is fetched on
 * open, filtered client-side by actor and action, and paginated ([filterAuditLog]/[auditPage]).
 */
@Composable
fun AuditLogSection(modifier: Modifier = Modifier) {
    val orgPolicyManager = koinInject<OrgPolicyManager>()
    val subscriptionRepository = koinInject<SubscriptionRepository>()
    // collectAsState turns each StateFlow into Compose state, so a new policy fetch result,
    // entitlement change or subscription change recomposes the section.
    val hasFetchedSuccessfully by orgPolicyManager.hasFetchedSuccessfully.collectAsState()
    val entitlements by orgPolicyManager.entitlements.collectAsState()
    val subscription by subscriptionRepository.subscription.collectAsState()

    // Render nothing until the first policy fetch has succeeded.
    if (!hasFetchedSuccessfully) return

    // Recomputed on every recomposition; because it is also a LaunchedEffect key, a change between
    // Denied and any other value restarts the fetch logic.
    val access = auditLogAccess(entitlements, subscription.tier)
    // These remembers sit after the early return, so if hasFetchedSuccessfully turns false the
    // slots leave composition and events, filters and page restart from their initial values next
    // time.
    var events by remember { mutableStateOf<List<AuditLogEntry>>(emptyList()) }
    // Starts true so the first frame after access is granted shows the spinner rather than the
    // empty-log message.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Only used as an effect key: incrementing it from the retry button restarts the
    // LaunchedEffect and refetches.
    var reloadKey by remember { mutableStateOf(0) }
    var selectedActor by remember { mutableStateOf<String?>(null) }
    var selectedAction by remember { mutableStateOf<String?>(null) }
    var currentPage by remember { mutableStateOf(0) }

    // A change to any key cancels the running coroutine, including an in-flight fetchAuditLog
    // call, and starts the block again.
    LaunchedEffect(hasFetchedSuccessfully, access, reloadKey) {
        // Denied never hits the network; loading must still be cleared here, otherwise it would
        // stay at its initial true.
        if (access == AuditLogAccess.Denied) {
            loading = false
            return@LaunchedEffect
        }
        loading = true
        // Clearing the error before fetching makes a retry show the spinner instead of the old
        // banner.
        error = null
        // fetchAuditLog yields a Result; on failure events is left as it was, but the error branch
        // below is checked before the events branches, so the banner wins.
        orgPolicyManager.fetchAuditLog()
            .onSuccess {
                events = it
                loading = false
            }
            .onFailure {
                error = it.message ?: "Failed to load audit log"
                loading = false
            }
    }

    // Keyed on events so the option lists are rebuilt only when a fetch delivers a new list, not
    // on each filter or page change.
    val actors = remember(events) { auditActors(events) }
    val actions = remember(events) { auditActions(events) }
    val filtered = remember(events, selectedActor, selectedAction) {
        filterAuditLog(events, selectedActor, selectedAction)
    }
    // Example: if currentPage is 4 and the filtered list now yields pageCount 3, clampedPage is 2;
    // currentPage itself is not rewritten, and the pager's next step is computed from the clamped
    // value.
    val pageCount = auditPageCount(filtered.size)
    // Clamp so a stale page index never points past the end of `filtered`.
    val clampedPage = currentPage.coerceIn(0, pageCount - 1)
    val pageEvents = auditPage(filtered, clampedPage)

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.xl),
    ) {
        SectionLabel(text = "Audit Log")
        PanelCard(
            modifier = Modifier.fillMaxWidth(),
            title = "Recent activity",
            titleTrailing = {
                if (access != AuditLogAccess.Denied && events.isNotEmpty()) {
                    // The pill counts the filtered list, so it drops as actor or action filters
                    // narrow the log.
                    StatusPill(text = filtered.size.toString(), status = AiStatus.Neutral)
                }
            },
        ) {
            // Branch order is the precedence: Denied, then loading, then error, then an empty
            // successful fetch, then the list.
            when {
                access == AuditLogAccess.Denied -> AuditLogUpgradeNotice(
                    planName = entitlements?.planName.orEmpty(),
                )

                loading -> LoadingState(label = "Loading audit log…")

                error != null -> ErrorBanner(
                    message = "Couldn't load the audit log.",
                    onRetry = { reloadKey++ },
                )

                events.isEmpty() -> Text(
                    text = "No audit events in the last 90 days.",
                    style = AiTheme.type.caption,
                    color = AiTheme.colors.textSecondary,
                )

                else -> Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
                    // Both callbacks reset currentPage to 0, so a narrower filter never starts
                    // beyond its own page range.
                    AuditFilterRow(
                        actors = actors,
                        actions = actions,
                        selectedActor = selectedActor,
                        selectedAction = selectedAction,
                        onActorChange = {
                            selectedActor = it
                            currentPage = 0
                        },
                        onActionChange = {
                            selectedAction = it
                            currentPage = 0
                        },
                    )
                    // Reached when the actor/action combination matches no entry, since an empty
                    // log is handled by an earlier branch.
                    if (pageEvents.isEmpty()) {
                        Text(
                            text = "No events match this filter.",
                            style = AiTheme.type.caption,
                            color = AiTheme.colors.textSecondary,
                        )
                    } else {
                        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                            // A divider is drawn before every row except the first, so dividers
                            // appear only between rows.
                            pageEvents.forEachIndexed { index, event ->
                                if (index > 0) {
                                    HorizontalDivider(color = AiTheme.colors.borderSubtle)
                                }
                                AuditRow(event)
                            }
                        }
                    }
                    // Receives the clamped page, so its Previous/Next arithmetic starts from a
                    // valid index.
                    AuditPager(
                        page = clampedPage,
                        pageCount = pageCount,
                        totalCount = filtered.size,
                        onPageChange = { currentPage = it },
                    )
                }
            }
        }
    }
}

/**
 * Upgrade message for workspaces whose access is Denied; the second line names the current plan
 * when one is known.
 */
@Composable
private fun AuditLogUpgradeNotice(planName: String) {
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
        Text(
            text = "The audit log is part of the Team plan.",
            style = AiTheme.type.bodyStrong,
            color = AiTheme.colors.textPrimary,
        )
        Text(
            text = if (planName.isBlank()) {
                "Your workspace's current plan doesn't include it."
            } else {
                "Your workspace is on $planName, which doesn't include it."
            },
            style = AiTheme.type.caption,
            color = AiTheme.colors.textSecondary,
        )
    }
}

/**
 * Lays out the two pickers and, when any filter is set, a clear button; the FlowRow wraps them
 * onto extra lines on narrow widths.
 */
@Composable
private fun AuditFilterRow(
    actors: List<String>,
    actions: List<String>,
    selectedActor: String?,
    selectedAction: String?,
    onActorChange: (String?) -> Unit,
    onActionChange: (String?) -> Unit,
) {
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.xs),
    ) {
        // Actor values are shown as they are, while action values below go through
        // prettifyAuditAction for display only; the raw value is what gets selected.
        AuditFilterPicker(
            allLabel = "All actors",
            options = actors,
            selected = selectedActor,
            optionLabel = { it },
            onSelect = onActorChange,
        )
        AuditFilterPicker(
            allLabel = "All actions",
            options = actions,
            selected = selectedAction,
            optionLabel = { prettifyAuditAction(it) },
            onSelect = onActionChange,
        )
        // Clearing calls both callbacks, and each one also resets the page to 0 in
        // AuditLogSection.
        if (selectedActor != null || selectedAction != null) {
            GhostButton(
                text = "Clear filters",
                onClick = {
                    onActorChange(null)
                    onActionChange(null)
                },
                size = AiButtonSize.Compact,
            )
        }
    }
}

/**
 * Dropdown for one filter dimension; null means no filter, and the expanded flag is local to each
 * picker instance.
 */
@Composable
private fun AuditFilterPicker(
    allLabel: String,
    options: List<String>,
    selected: String?,
    optionLabel: (String) -> String,
    onSelect: (String?) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { expanded = true }) {
            // A null selection shows allLabel; otherwise the selection goes through optionLabel,
            // so a chosen action shows its prettified text on the button.
            Text(
                text = selected?.let(optionLabel) ?: allLabel,
                style = AiTheme.type.caption,
                color = AiTheme.colors.textSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.widthIn(max = 200.dp),
            )
            Icon(
                Icons.Default.ArrowDropDown,
                contentDescription = null,
                tint = AiTheme.colors.textTertiary,
                modifier = Modifier.size(16.dp),
            )
        }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            // The leading item always selects null, which is how one filter is cleared without
            // touching the other.
            DropdownMenuItem(
                text = { Text(allLabel) },
                onClick = {
                    onSelect(null)
                    expanded = false
                },
            )
            // Each option keeps its raw value for onSelect; closing the menu after any choice
            // keeps it from staying open behind the new selection.
            options.forEach { option ->
                DropdownMenuItem(
                    text = {
                        Text(
                            optionLabel(option),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    },
                    onClick = {
                        onSelect(option)
                        expanded = false
                    },
                )
            }
        }
    }
}

/**
 * Previous/next controls with a summary line; page is zero-based, while the label shows it
 * one-based.
 */
@Composable
private fun AuditPager(
    page: Int,
    pageCount: Int,
    totalCount: Int,
    onPageChange: (Int) -> Unit,
) {
    // With at most one page there is nothing to navigate, so no row is emitted.
    if (pageCount <= 1) return
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Disabling at the edges keeps page - 1 and page + 1 within 0 to pageCount - 1, so
        // onPageChange never gets an index outside that range.
        GhostButton(
            text = "Previous",
            onClick = { onPageChange(page - 1) },
            enabled = page > 0,
            size = AiButtonSize.Compact,
        )
        GhostButton(
            text = "Next",
            onClick = { onPageChange(page + 1) },
            enabled = page < pageCount - 1,
            size = AiButtonSize.Compact,
        )
        // Example: page 1 of pageCount 5 with 87 filtered entries reads "Page 2 of 5 · 87 events".
        Text(
            text = "Page ${page + 1} of $pageCount · $totalCount events",
            style = AiTheme.type.caption,
            color = AiTheme.colors.textTertiary,
            maxLines = 1,
        )
    }
}

/**
 * One entry: the prettified action on top, actor and target below, and a short timestamp on the
 * right.
 */
@Composable
private fun AuditRow(event: AuditLogEntry) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier.widthIn(max = 360.dp),
            verticalArrangement = Arrangement.spacedBy(AiSpacing.xs),
        ) {
            Text(
                text = prettifyAuditAction(event.action),
                style = AiTheme.type.bodyStrong,
                color = AiTheme.colors.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Example: actor "ops" with blank entityName and entityType "project" gives "ops •
            // project"; if both entity fields are blank the text is just "ops".
            val target = buildString {
                append(event.actor)
                // Fall back to the entity type when the entity has no name.
                val label = event.entityName.ifBlank { event.entityType }
                if (label.isNotBlank()) {
                    append(" • ")
                    append(label)
                }
            }
            Text(
                text = target,
                style = AiTheme.type.caption,
                color = AiTheme.colors.textTertiary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Blank timestamps show nothing; otherwise only the first ten characters are kept, which
        // for an ISO-8601 timestamp is its date part.
        if (event.createdAt.isNotBlank()) {
            Text(
                text = event.createdAt.take(10),
                style = AiTheme.type.caption,
                color = AiTheme.colors.textTertiary,
                maxLines = 1,
            )
        }
    }
}
