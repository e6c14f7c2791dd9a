package com.seldaro.ai.commands

import com.russhwolf.settings.Settings
import com.seldaro.ai.ui.navigation.SidebarItem
import com.seldaro.ai.ui.navigation.iconVector

/**
 * Builds the catalogue of palette commands available in the current context.
 *
 * Navigation commands are derived from [SidebarItem] so the palette automatically
 * stays in sync with the rail. Recently used command ids are persisted (capped) and
 * promoted to the top of the empty-query view for fast repeat access.
 */
class CommandRegistry(private val settings: Settings) {

    /** One command per rail destination, grouped by section. */
    fun navigationCommands(onNavigate: (SidebarItem) -> Unit): List<PaletteCommand> =
        SidebarItem.entries.map { item ->
            PaletteCommand(
                id = "nav.${item.name.lowercase()}",
                title = item.label,
                subtitle = item.description,
                group = item.section.label,
                icon = item.iconVector(),
                perform = { onNavigate(item) },
            )
        }

    /** Most-recently-used command ids, newest first. */
    fun recentIds(): List<String> {
        val raw = settings.getStringOrNull(RECENTS_KEY) ?: return emptyList()
        // An empty stored string or stray commas yield blank segments, which are discarded.
        return raw.split(',').filter { it.isNotBlank() }
    }

    /** Records [id] as recently used, keeping at most [MAX_RECENTS] entries. */
    fun recordRecent(id: String) {
        // Moving id to the front and removing its older copy keeps ids unique, and take drops the
        // oldest. With [a,b,c,d,e], recording c gives [c,a,b,d,e] and recording f gives
        // [f,a,b,c,d].
        val updated = (listOf(id) + recentIds().filter { it != id }).take(MAX_RECENTS)
        settings.putString(RECENTS_KEY, updated.joinToString(","))
    }

    companion object {
        private const val RECENTS_KEY = "palette_recent_ids"
        private const val MAX_RECENTS = 5
    }
}

/**
 * Filters and ranks [commands] for [query].
 *
 * - Empty query: recents (in recency order) first, followed by the rest in catalogue order.
 * - Non-empty query: fuzzy-matched on title (weighted highest), keywords, subtitle and group;
 *   ties broken by recency, then by shorter title.
 */
fun rankCommands(
    commands: List<PaletteCommand>,
    query: String,
    recentIds: List<String>,
): List<PaletteCommand> {
    if (query.isBlank()) {
        val byId = commands.associateBy { it.id }
        // Recent ids with no command in this context are dropped, so stale entries never show.
        val recents = recentIds.mapNotNull { byId[it] }
        val rest = commands.filterNot { cmd -> recents.any { it.id == cmd.id } }
        return recents + rest
    }

    // Index 0 is the newest; commands never used get Int.MAX_VALUE and sort after every recent
    // one.
    val recency = recentIds.withIndex().associate { it.value to it.index }
    // Only the best single field counts, not a sum; a title match is tripled and a keyword match
    // doubled.
    return commands
        .mapNotNull { command ->
            val score = listOfNotNull(
                fuzzyScore(query, command.title)?.times(3),
                fuzzyScore(query, command.keywords)?.takeIf { command.keywords.isNotBlank() }?.times(2),
                command.subtitle?.let { fuzzyScore(query, it) },
                fuzzyScore(query, command.group),
            ).maxOrNull() ?: return@mapNotNull null
            command to score
        }
        .sortedWith(
            compareByDescending<Pair<PaletteCommand, Int>> { it.second }
                .thenBy { recency[it.first.id] ?: Int.MAX_VALUE }
                .thenBy { it.first.title.length }
        )
        .map { it.first }
}
