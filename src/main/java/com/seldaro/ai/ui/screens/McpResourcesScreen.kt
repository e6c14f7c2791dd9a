/*
 * Lists the MCP resources and resource templates returned by an McpResourceProvider, and reads one
 * resource's content on demand into a viewer panel. McpResourcesScreen holds all the shared state:
 * the two lists loaded once on entry, the selection, the read result, a loading flag, a read token
 * and the error text. It passes slices of that state down to ResourcesListPane,
 * ResourceContentPanel and the card composables, which report taps back through callbacks. A tap
 * on a ResourceCard runs openResource, which launches an asynchronous read. Closing the viewer
 * clears the selection and content and shows a snackbar whose action calls openResource again, and
 * the available width picks a row or a stacked column.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.Schema
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.seldaro.ai.mcp.McpResource
import com.seldaro.ai.mcp.McpResourceProvider
import com.seldaro.ai.mcp.McpResourceTemplate
import com.seldaro.ai.mcp.ResourceContent
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.EmptyState
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.StatusDot
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ui.component.premium.seldaroPress

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

/**
 * MCP Resources viewer with a side-by-side layout on wide screens.
 * <p>
 * Closing the content viewer offers a snackbar to reopen the last closed resource.
 */
@Composable
fun McpResourcesScreen(resourceProvider: McpResourceProvider, modifier: Modifier = Modifier) {
    // Reads and snackbars are launched in this scope, so they are cancelled when the screen leaves
    // composition; openResource rethrows that cancellation for this reason.
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    var resources by remember { mutableStateOf<List<McpResource>>(emptyList()) }
    var templates by remember { mutableStateOf<List<McpResourceTemplate>>(emptyList()) }
    var selectedResource by remember { mutableStateOf<McpResource?>(null) }
    var resourceContent by remember { mutableStateOf<ResourceContent?>(null) }
    // This stays a plain Boolean here; both layouts turn it into the selected URI before handing
    // it to the list, so only the selected card pulses.
    var isLoadingUri by remember { mutableStateOf(false) }
    // Each openResource call increments this counter and keeps its own copy. For example, a read
    // of A gets token 1 and a read of B gets token 2; if A's reply arrives after B was requested,
    // 1 != 2, so A's content, error and loading flag are all discarded.
    var readToken by remember { mutableStateOf(0) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var lastClosedResource by remember { mutableStateOf<McpResource?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on Unit, so this runs once when the screen enters composition. The two calls run in
    // sequence: if listResources throws, templates are never requested and stay empty; if only
    // listResourceTemplates throws, the resources already assigned stay on screen.
    LaunchedEffect(Unit) {
        try {
            resources = resourceProvider.listResources()
            templates = resourceProvider.listResourceTemplates()
        } catch (e: Exception) {
            Logger.e("McpResources", "Failed to list resources/templates", e)
            // A null exception message falls back to a generic text, so the failure still shows a banner.
            errorMessage = e.message ?: "Failed to list resources/templates"
        }
    }

    // Every call launches a separate coroutine and no earlier read is cancelled, so several reads
    // can be in flight at once; the token comparison decides which one updates state.
    fun openResource(resource: McpResource) {
        scope.launch {
            val token = ++readToken
            try {
                // This is set before the suspending read so the pulsing dot appears on the card
                // right away.
                isLoadingUri = true
                // The selection is set before the read finishes so the list can show the loading
                // dot on this card. If the read fails, the selection stays and resourceContent
                // is cleared. Only the most recent read applies its result.
                selectedResource = resource
                val content = resourceProvider.readResource(resource.uri)
                if (token == readToken) resourceContent = content
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Logger.e("McpResources", "Failed to read resource ${resource.uri}", e)
                if (token == readToken) {
                    resourceContent = null
                    errorMessage = e.message ?: "Failed to read resource"
                }
            } finally {
                // Only the newest read clears the flag, so an older read that finishes first
                // cannot stop the dot while a newer one is still pending.
                if (token == readToken) isLoadingUri = false
            }
        }
    }

    // The selection is copied into a local before both fields are nulled, so the snackbar
    // coroutine still holds the resource after the state is cleared. If nothing was selected, the
    // content is still cleared but no snackbar is shown.
    fun closeWithReopenSnackbar() {
        val resourceToReopen = selectedResource
        lastClosedResource = resourceToReopen
        resourceContent = null
        selectedResource = null

        if (resourceToReopen != null) {
            scope.launch {
                // The coroutine stays suspended here until the snackbar is dismissed or its action
                // is tapped.
                val result = snackbarHostState.showSnackbar(
                    message = "Viewer closed",
                    actionLabel = "Reopen",
                    duration = SnackbarDuration.Long,
                )
                // Reopening goes through openResource, so it takes a fresh token and overrides any
                // read still pending.
                if (result == SnackbarResult.ActionPerformed) {
                    openResource(resourceToReopen)
                }
            }
        }
    }

    // Forget the last closed resource after five seconds.
    LaunchedEffect(lastClosedResource) {
        // The effect restarts whenever lastClosedResource changes. Closing another resource within
        // the five seconds cancels the running delay and starts a new one, and the reset to null
        // relaunches the effect, which then does nothing.
        if (lastClosedResource != null) {
            delay(5000)
            lastClosedResource = null
        }
    }

    Scaffold(
        modifier = modifier,
        snackbarHost = { SnackbarHost(hostState = snackbarHostState) },
    ) { innerPadding ->
        BoxWithConstraints(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            // maxWidth is measured inside the scaffold padding but before the column's xl padding;
            // for example, 1200dp gives the side-by-side row and 800dp gives the stacked column.
            val isWide = maxWidth > 1000.dp
            Column(
                modifier = Modifier.fillMaxSize().padding(AiSpacing.xl),
                verticalArrangement = Arrangement.spacedBy(AiSpacing.lg),
            ) {
                PageHeader(
                    title = "MCP Resources",
                    subtitle = "Browse URI-addressable resources exposed by the MCP server. Click a resource to read its content.",
                )
                // Listing failures and read failures write the same field, so the banner shows the
                // most recent failure's text.
                errorMessage?.let { ErrorBanner(it) }

                if (isWide) {
                    Row(
                        modifier = Modifier.fillMaxSize().weight(1f),
                        horizontalArrangement = Arrangement.spacedBy(AiSpacing.lg),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The weights 0.35 and 0.65 divide the width left after spacing; with
                        // 1000dp left, the list gets 350dp and the viewer 650dp.
                        ResourcesListPane(
                            resources = resources,
                            templates = templates,
                            selectedUri = selectedResource?.uri,
                            isLoadingUri = if (isLoadingUri) selectedResource?.uri else null,
                            onResourceClick = { openResource(it) },
                            modifier = Modifier.weight(0.35f).fillMaxHeight(),
                        )
                        // In this layout the panel is always present and shows its placeholder
                        // while content is null.
                        Box(modifier = Modifier.weight(0.65f).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
                            ResourceContentPanel(
                                content = resourceContent,
                                resource = selectedResource,
                                onClose = { closeWithReopenSnackbar() },
                            )
                        }
                    }
                } else {
                    // The stacked layout shows the viewer only after content has arrived, placed
                    // above the list. With both weighted 1f they split the leftover height
                    // equally; otherwise the list takes all of it. A failed read leaves content
                    // null, so only the list shows.
                    if (resourceContent != null) {
                        Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
                            ResourceContentPanel(
                                content = resourceContent,
                                resource = selectedResource,
                                onClose = { closeWithReopenSnackbar() },
                            )
                        }
                    }
                    ResourcesListPane(
                        resources = resources,
                        templates = templates,
                        selectedUri = selectedResource?.uri,
                        isLoadingUri = if (isLoadingUri) selectedResource?.uri else null,
                        onResourceClick = { openResource(it) },
                        modifier = Modifier.fillMaxWidth().weight(1f),
                    )
                }
            }
        }
    }
}

/**
 * Builds one lazy list: a resources header, the resource cards, then a templates header and the
 * template cards. Selection and loading are matched by URI string, so any card whose URI equals
 * selectedUri is highlighted.
 */
@Composable
private fun ResourcesListPane(
    resources: List<McpResource>,
    templates: List<McpResourceTemplate>,
    selectedUri: String?,
    isLoadingUri: String?,
    onResourceClick: (McpResource) -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyColumn(modifier = modifier, verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
        item {
            SectionLabel("Resources (${resources.size})")
            Spacer(Modifier.height(AiSpacing.xs))
        }
        // Only the resources section gets an empty placeholder; an empty templates list shows just
        // its header with a count of 0.
        if (resources.isEmpty()) item { EmptyState(title = "No resources available") }
        // Each card compares its own URI with the two strings passed in; a null isLoadingUri
        // matches no card, because resource URIs are non-null strings.
        items(resources.size) { index ->
            ResourceCard(
                resource = resources[index],
                isSelected = selectedUri == resources[index].uri,
                isLoading = isLoadingUri == resources[index].uri,
                onClick = { onResourceClick(resources[index]) },
            )
        }
        item {
            Spacer(Modifier.height(AiSpacing.md))
            SectionLabel("Resource Templates (${templates.size})")
            Spacer(Modifier.height(AiSpacing.xs))
        }
        // Template cards get no click callback, so templates are shown but never read.
        items(templates.size) { index -> ResourceTemplateCard(templates[index]) }
    }
}

/**
 * Shows a placeholder card when content is null and returns early; otherwise shows the viewer. The
 * title comes from the selected resource and falls back to "Resource Content" if it is null, while
 * the URI and MIME lines come from the returned content.
 */
@Composable
private fun ResourceContentPanel(
    content: ResourceContent?,
    resource: McpResource?,
    onClose: () -> Unit,
) {
    if (content == null) {
        PanelCard(modifier = Modifier.fillMaxWidth()) {
            Box(Modifier.fillMaxWidth().padding(AiSpacing.xl), contentAlignment = Alignment.Center) {
                Text(
                    "Select a resource to view its content",
                    color = AiTheme.colors.textTertiary,
                    style = AiTheme.type.body,
                )
            }
        }
        return
    }

    PanelCard(modifier = Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Default.Description,
                    contentDescription = "Resource",
                    modifier = Modifier.size(20.dp),
                    tint = AiTheme.colors.accent,
                )
                Spacer(Modifier.width(AiSpacing.sm))
                Text(
                    text = resource?.name ?: "Resource Content",
                    style = AiTheme.type.heading,
                    color = AiTheme.colors.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // The close button only reports back; the screen clears the selection and content
                // and offers the Reopen snackbar.
                IconButton(
                    onClick = onClose,
                    modifier = Modifier.size(44.dp),
                ) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "Close",
                        modifier = Modifier.size(AiSpacing.lg),
                        tint = AiTheme.colors.textTertiary,
                    )
                }
            }

            // The URI and MIME lines sit in a SelectionContainer so they can be selected and
            // copied.
            SelectionContainer {
                Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
                    Text(
                        text = "URI: ${content.uri}",
                        style = AiTheme.type.codeSmall,
                        color = AiTheme.colors.textSecondary,
                    )
                    Text(
                        text = "MIME: ${content.mimeType}",
                        style = AiTheme.type.codeSmall,
                        color = AiTheme.colors.textSecondary,
                    )
                }
            }

            HorizontalDivider(color = AiTheme.colors.borderSubtle)

            // Weighted 1f, this surface takes the column's leftover height, and the text inside
            // scrolls vertically, so long content scrolls within the panel instead of growing it.
            Surface(
                modifier = Modifier.fillMaxWidth().weight(1f),
                shape = RoundedCornerShape(AiRadius.sm),
                color = AiTheme.colors.panelAlt,
                border = BorderStroke(AiRadius.hairline, AiTheme.colors.borderSubtle),
            ) {
                SelectionContainer {
                    // A null text shows the literal "(empty)", while an empty string renders as
                    // blank.
                    Text(
                        text = content.text ?: "(empty)",
                        style = AiTheme.type.code,
                        color = AiTheme.colors.textPrimary,
                        modifier = Modifier.padding(AiSpacing.md).verticalScroll(rememberScrollState()),
                    )
                }
            }
        }
    }
}

/**
 * Draws one tappable resource row. The expanded flag is local to this card and separate from the
 * selection held by the screen, so a selected card can still be collapsed.
 */
@Composable
private fun ResourceCard(
    resource: McpResource,
    isSelected: Boolean,
    isLoading: Boolean,
    onClick: () -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }

    // Each tap flips expanded and requests a read only when it ends up expanded. The first tap
    // expands and reads, the second collapses without reading, and the third expands and reads
    // again.
    Surface(
        modifier = Modifier.fillMaxWidth().seldaroPress(onClick = { expanded = !expanded; if (expanded) onClick() }),
        shape = RoundedCornerShape(AiRadius.md),
        color = if (isSelected) AiTheme.colors.accent.copy(alpha = 0.12f) else AiTheme.colors.panel,
        border = BorderStroke(AiRadius.hairline, if (isSelected) AiTheme.colors.borderFocus else AiTheme.colors.border),
    ) {
        Column(modifier = Modifier.padding(AiSpacing.lg)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Default.Storage,
                    contentDescription = "Resource",
                    modifier = Modifier.size(20.dp),
                    tint = AiTheme.colors.accent,
                )
                Spacer(Modifier.width(AiSpacing.md))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = resource.name,
                        style = AiTheme.type.code,
                        color = AiTheme.colors.textPrimary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        text = resource.uri,
                        style = AiTheme.type.codeSmall,
                        color = AiTheme.colors.textSecondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The description appears only when it is non-null and non-empty, clipped to
                    // two lines; the expanded section repeats it in full.
                    resource.description?.takeIf { it.isNotEmpty() }?.let { desc ->
                        Text(
                            text = desc,
                            style = AiTheme.type.caption,
                            color = AiTheme.colors.textSecondary,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                // While this card's read is pending, the pulsing dot replaces the expand chevron.
                if (isLoading) {
                    StatusDot(status = AiStatus.Info, pulse = true)
                } else {
                    Icon(
                        imageVector = if (expanded) Icons.Default.ExpandLess else Icons.Default.ChevronRight,
                        contentDescription = if (expanded) "Collapse" else "Expand",
                        modifier = Modifier.size(18.dp),
                        tint = AiTheme.colors.textTertiary,
                    )
                }
            }
            if (expanded) {
                Spacer(Modifier.height(AiSpacing.sm))
                HorizontalDivider(color = AiTheme.colors.borderSubtle)
                Spacer(Modifier.height(AiSpacing.sm))
                SectionLabel("Full URI")
                SelectionContainer {
                    Text(
                        text = resource.uri,
                        style = AiTheme.type.codeSmall,
                        color = AiTheme.colors.textSecondary,
                    )
                }
                // The contract of isNullOrEmpty lets the compiler treat description as non-null
                // inside this branch, so it can be passed straight to Text.
                if (!resource.description.isNullOrEmpty()) {
                    Spacer(Modifier.height(AiSpacing.xs))
                    SelectionContainer {
                        Text(resource.description, style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
                    }
                }
            }
        }
    }
}

/**
 * Renders a template as a static card with no click handler, showing its URI template pattern
 * rather than a concrete URI, and a description clipped to two lines when present.
 */
@Composable
private fun ResourceTemplateCard(template: McpResourceTemplate) {
    PanelCard(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = Icons.Default.Schema,
                contentDescription = "Resource template",
                modifier = Modifier.size(20.dp),
                tint = AiTheme.colors.info.fg,
            )
            Spacer(Modifier.width(AiSpacing.md))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = template.name,
                    style = AiTheme.type.code,
                    color = AiTheme.colors.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = template.uriTemplate,
                    style = AiTheme.type.codeSmall,
                    color = AiTheme.colors.textSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                template.description?.takeIf { it.isNotEmpty() }?.let { desc ->
                    Text(
                        text = desc,
                        style = AiTheme.type.caption,
                        color = AiTheme.colors.textSecondary,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
