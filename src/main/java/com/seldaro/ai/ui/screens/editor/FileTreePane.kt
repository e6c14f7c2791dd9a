/*
 * Turns a flat list of indexed file results into a nested directory tree and draws it as a
 * collapsible, filterable explorer panel. buildEditorTree groups paths by their leading segment
 * and recurses. flattenVisibleTree then walks the roots depth-first into (node, depth) pairs,
 * keeping only nodes that pass nodeMatchesFilter and descending only into directories whose id is
 * in expandedDirs. FileTreePane owns no state of its own: the search text, option flags, expanded
 * set and active tab all come from the caller. Every interaction is reported back through
 * callbacks, and the caller is expected to feed the updated values back in.
 */
package com.seldaro.ai.ui.screens.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.ai.model.FileListResult
import com.seldaro.ai.ui.screens.languageColor
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/** Custom Saver for expandedDirs: Set<String> → List<String> */
val ExpandedDirsSaver: Saver<Set<String>, List<String>> = Saver(
    save = { it.toList() },
    restore = { it.toSet() }
)

/**
 * Recurses once per directory level, so each call sees paths relative to dirPath. For example,
 * "src/ui/A.kt" under "/p" becomes group "src" holding "ui/A.kt", then group "ui" under "/p/src"
 * holding "A.kt", which is emitted as a file node. Directory ids are the accumulated dirPath
 * strings, while file ids are the file's fullPath.
 */
internal fun buildEditorTree(files: List<FileListResult>, dirPath: String, dirName: String): TreeNode {
    val dirs = mutableMapOf<String, MutableList<FileListResult>>()
    val directFiles = mutableListOf<FileListResult>()
    for (file in files) {
        // Backslashes are converted and leading slashes stripped before splitting, so
        // "\\src\\A.kt" and "/src/A.kt" both yield ["src", "A.kt"].
        val parts = file.relativePath.replace('\\', '/').trimStart('/').split("/")
        // A single segment means the file lives directly in this directory; the copy only stores
        // the normalized name.
        if (parts.size == 1) { directFiles.add(file.copy(relativePath = parts.joinToString("/"))); continue }
        val top = parts[0]
        // The first segment becomes the subdirectory key, and the remaining segments are re-joined
        // so the recursive call sees a path relative to that subdirectory.
        dirs.getOrPut(top) { mutableListOf() }.add(file.copy(relativePath = parts.drop(1).joinToString("/")))
    }
    // The order within each directory is all subdirectories first, then files, each sorted
    // case-insensitively by name.
    val subdirNodes = dirs.entries.map { (name, group) -> buildEditorTree(group, "$dirPath/$name", name) }
        .sortedBy { it.name.lowercase() }
    val fileNodes = directFiles.map { f -> TreeNode(id = f.fullPath, name = f.relativePath.substringAfterLast('/'), isDir = false, language = f.language, fullPath = f.fullPath) }
        .sortedBy { it.name.lowercase() }
    return TreeNode(id = dirPath, name = dirName, isDir = true, children = subdirNodes + fileNodes)
}

/**
 * Returns true if [node] (or any of its descendants) matches [query] per
 * [options]. Returns true when query is empty (show everything).
 */
private fun nodeMatchesFilter(node: TreeNode, query: String, options: TreeSearchOptions): Boolean {
    if (query.isEmpty()) return true
    // With inPaths set, the match runs against fullPath, falling back to id, which for directories
    // is the accumulated dirPath; otherwise only the display name is tested.
    val target = if (options.inPaths) (node.fullPath ?: node.id) else node.name
    // runCatching turns a regex that fails to compile into "no direct match" instead of an
    // exception. The Regex is rebuilt for every node visited.
    val direct = runCatching {
        if (options.regex) {
            val flags = if (options.caseSensitive) emptySet() else setOf(RegexOption.IGNORE_CASE)
            Regex(query, flags).containsMatchIn(target)
        } else {
            target.contains(query, ignoreCase = !options.caseSensitive)
        }
    }.getOrDefault(false)
    // Because children are checked recursively, a directory stays visible whenever any descendant
    // matches, even if its own name does not.
    return direct || node.children.any { nodeMatchesFilter(it, query, options) }
}

/**
 * Returns [text] with every [query] occurrence highlighted in the theme accent
 * color. An invalid regex yields the plain text (no highlight, no crash).
 */
@Composable
private fun highlightMatches(text: String, query: String, options: TreeSearchOptions): AnnotatedString {
    if (query.isEmpty()) return AnnotatedString(text)
    // Regex mode collects every match range; plain mode scans with indexOf and steps past each
    // hit, so matches never overlap. For example, "aaaa" with "aa" highlights 0..1 and 2..3.
    val ranges = runCatching {
        if (options.regex) {
            val flags = if (options.caseSensitive) emptySet() else setOf(RegexOption.IGNORE_CASE)
            Regex(query, flags).findAll(text).map { it.range }.toList()
        } else {
            val ignoreCase = !options.caseSensitive
            buildList {
                var idx = 0
                // The loop is skipped entirely when the query is longer than the text, leaving no
                // ranges.
                while (idx <= text.length - query.length) {
                    val hit = text.indexOf(query, idx, ignoreCase = ignoreCase)
                    if (hit < 0) break
                    add(hit until hit + query.length)
                    idx = hit + maxOf(query.length, 1)
                }
            }
        }
    }.getOrDefault(emptyList())
    if (ranges.isEmpty()) return AnnotatedString(text)
    val c = AiTheme.colors
    // The highlight is the accent color at 25% opacity applied as a background, so the text color
    // itself is unchanged.
    val hl = c.accent.copy(alpha = 0.25f)
    return buildAnnotatedString {
        append(text)
        for (r in ranges) {
            // Only ranges that fall inside the text get a style; addStyle's end is exclusive,
            // hence last + 1.
            if (r.first >= 0 && r.first < text.length && r.last < text.length) {
                addStyle(SpanStyle(background = hl), r.start, r.last + 1)
            }
        }
    }
}

/**
 * Flattens the tree into a depth-annotated visible list for LazyColumn.
 * Only expanded dirs contribute children.
 */
private fun flattenVisibleTree(
    roots: List<TreeNode>,
    expandedDirs: Set<String>,
    treeSearch: String,
    searchOptions: TreeSearchOptions,
): List<Pair<TreeNode, Int>> {
    val result = mutableListOf<Pair<TreeNode, Int>>()
    fun emit(node: TreeNode, depth: Int) {
        // A node that fails the filter is skipped along with its whole subtree. This is consistent
        // with the filter, because a failing node has no matching descendants.
        if (!nodeMatchesFilter(node, treeSearch, searchOptions)) return
        result.add(node to depth)
        // Children are only emitted for expanded directories, so a match inside a collapsed
        // directory shows the directory row but not the file until the user expands it.
        if (node.isDir && node.id in expandedDirs) {
            node.children.forEach { emit(it, depth + 1) }
        }
    }
    // Roots start at depth 0. Output order is pre-order, which is the top-to-bottom row order.
    roots.forEach { emit(it, 0) }
    return result
}

/**
 * Draws the explorer header with a refresh button, the filter box, three option toggles, and
 * either an empty-state message or the lazily listed visible tree.
 */
@Composable
internal fun FileTreePane(
    treeRoots: List<TreeNode>, expandedDirs: Set<String>, treeSearch: String, searchOptions: TreeSearchOptions,
    activeTabPath: String?, onExpandToggle: (String) -> Unit, onOpenFile: (String) -> Unit,
    onSearchChange: (String) -> Unit, onToggleCaseSensitive: () -> Unit,
    onToggleRegex: () -> Unit, onToggleInPaths: () -> Unit,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    pathsWithPending: Set<String> = emptySet(),
) {
    val c = AiTheme.colors
    Column(modifier = modifier.background(c.panel)) {
        // Header row: "EXPLORER" overline + refresh icon
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = AiSpacing.md, vertical = AiSpacing.xs), verticalAlignment = Alignment.CenterVertically) {
            Text("EXPLORER", color = c.textTertiary, style = AiTheme.type.overline, modifier = Modifier.weight(1f))
            IconButton(onClick = onRefresh, modifier = Modifier.size(44.dp)) { Icon(Icons.Default.Refresh, contentDescription = "Refresh file tree", modifier = Modifier.size(16.dp), tint = c.textSecondary) }
        }
        HorizontalDivider(color = c.borderSubtle)

        EditorSearchInput(
            treeSearch, onSearchChange, "Filter files…", Icons.Default.Search,
            Modifier.fillMaxWidth().padding(horizontal = AiSpacing.sm, vertical = AiSpacing.xs),
            onClear = { onSearchChange("") },
        )

        // Search option chips: Aa · .* · /
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = AiSpacing.sm, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
        ) {
            EditorFlagToggle("Aa", searchOptions.caseSensitive, onToggleCaseSensitive, false, "Case sensitive")
            EditorFlagToggle(".*", searchOptions.regex, onToggleRegex, true, "Regex")
            EditorFlagToggle("/", searchOptions.inPaths, onToggleInPaths, true, "Match in paths")
        }
        HorizontalDivider(color = c.borderSubtle)

        // Tree body
        if (treeRoots.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) { Icon(Icons.Default.Folder, contentDescription = null, modifier = Modifier.size(32.dp), tint = c.textTertiary); Spacer(Modifier.height(AiSpacing.sm)); Text("No indexed projects", color = c.textSecondary, style = AiTheme.type.caption) }
            }
        } else {
            // The flattened list is recomputed only when one of the four keys changes, not on
            // hover or active-tab changes.
            val visible = remember(treeRoots, expandedDirs, treeSearch, searchOptions) {
                flattenVisibleTree(treeRoots, expandedDirs, treeSearch, searchOptions)
            }
            LazyColumn(modifier = Modifier.weight(1f).padding(vertical = AiSpacing.xs)) {
                // Node ids serve as LazyColumn keys and must be unique across the visible list.
                // Directory ids are paths built from the root, and file ids are full paths.
                items(visible, key = { it.first.id }) { (node, depth) ->
                    FileTreeRow(node, depth = depth, expanded = node.isDir && node.id in expandedDirs,
                        isActive = !node.isDir && node.fullPath == activeTabPath,
                        treeSearch = treeSearch, searchOptions = searchOptions,
                        onExpandToggle = onExpandToggle, onOpenFile = onOpenFile,
                        hasPending = !node.isDir && node.fullPath != null && pathsWithPending.contains(node.fullPath))
                }
            }
        }
    }
}

/**
 * Renders one tree row. Directories get a chevron, a folder icon and a toggle on click; files get
 * a language color dot, open on click, and show an extra accent dot when hasPending is true.
 */
@Composable
private fun FileTreeRow(
    node: TreeNode, depth: Int, expanded: Boolean, isActive: Boolean, treeSearch: String,
    searchOptions: TreeSearchOptions,
    onExpandToggle: (String) -> Unit, onOpenFile: (String) -> Unit,
    hasPending: Boolean = false,
) {
    val c = AiTheme.colors
    // The same interaction source is passed to both hoverable and clickable, so hover state drives
    // the row background.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    // Active takes priority over hover. The fallback is fully transparent rather than absent, so
    // the background modifier is always applied.
    val bg = when { isActive -> c.textPrimary.copy(alpha = 0.08f); isHovered -> c.hover; else -> c.textPrimary.copy(alpha = 0f) }
    if (node.isDir) {
        // Indentation grows 14dp per depth level from a 4dp base; clicking passes node.id, the
        // same key FileTreePane checks against expandedDirs.
        Row(modifier = Modifier.fillMaxWidth().background(bg).hoverable(interactionSource).clickable(interactionSource = interactionSource, onClick = { onExpandToggle(node.id) }).padding(start = (4 + depth * 14).dp, end = 6.dp, top = 3.dp, bottom = 3.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
            Icon(if (expanded) Icons.Default.ExpandMore else Icons.Default.ChevronRight, contentDescription = if (expanded) "Collapse ${node.name}" else "Expand ${node.name}", modifier = Modifier.size(14.dp), tint = c.textTertiary)
            Icon(if (expanded) Icons.Default.FolderOpen else Icons.Default.Folder, contentDescription = null, modifier = Modifier.size(14.dp), tint = c.accent)
            Text(highlightMatches(node.name, treeSearch, searchOptions), color = c.textPrimary, overflow = TextOverflow.Ellipsis, maxLines = 1, style = AiTheme.type.bodyStrong)
        }
    } else {
        // Files start 18dp further right than a directory at the same depth, for example 50dp
        // versus 32dp at depth 2. The click does nothing when fullPath is null.
        Row(modifier = Modifier.fillMaxWidth().background(bg).hoverable(interactionSource).clickable(interactionSource = interactionSource, onClick = { node.fullPath?.let(onOpenFile) }).padding(start = (22 + depth * 14).dp, end = 6.dp, top = 2.dp, bottom = 2.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A null language falls back to an empty string before the color lookup.
            Box(modifier = Modifier.size(7.dp).clip(CircleShape).background(languageColor(node.language.orEmpty())))
            Text(highlightMatches(node.name, treeSearch, searchOptions), color = if (isActive) c.textPrimary else c.textSecondary, overflow = TextOverflow.Ellipsis, maxLines = 1, style = AiTheme.type.body, modifier = Modifier.weight(1f))
            if (hasPending) {
                Spacer(Modifier.width(AiSpacing.xs))
                Box(modifier = Modifier.size(7.dp).clip(CircleShape).background(c.accent))
            }
        }
    }
}
