package com.seldaro.ai.ui.screens.models

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.seldaro.ai.ai.ModelTask
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.ModelCatalogViewModel.CatalogTab

/** Horizontally scrolling chip row for filtering by task; a null selection means all tasks. */
@Composable
private fun TaskFilterRow(
  tab: CatalogTab,
  task: ModelTask?,
  onSelect: (ModelTask?) -> Unit,
) {
  Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
    // Only the "url" tab shows this caption, because there the chip picks the task class for a
    // pasted model rather than filtering results.
    if (tab.id == "url") {
      Text(
        text = "Task class for this model — pick the one it was trained for.",
        style = AiTheme.type.caption,
        color = AiTheme.colors.textSecondary,
      )
    }
    Row(
      modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
      horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // "All" is selected exactly when the task is null, and tapping it clears the filter.
      FilterChip(selected = task == null, onClick = { onSelect(null) }, label = { Text("All") })
      ModelTask.entries.forEach { t ->
        FilterChip(
          selected = task == t,
          onClick = { onSelect(t) },
          label = { Text(t.label(), style = AiTheme.type.caption) },
        )
      }
    }
  }
}

/**
 * Only the first character is capitalised and underscores are kept, so a name like ABC_DEF becomes
 * "Abc_def".
 */
private fun ModelTask.label(): String =
  name.lowercase().replaceFirstChar { it.uppercase() }

/** Shown before anything has been fetched. */
@Composable
private fun IdleHint(tab: CatalogTab) {
  val text =
    if (tab.id == "url") {
      "Nothing has been fetched yet. Paste a URL above; Orrin Assistant contacts the host only when you ask it to."
    } else {
      "Nothing has been fetched yet. Orrin Assistant does not contact ${tab.displayName} until you " +
        "search — the app starts and runs with the network unplugged."
    }
  Text(text = text, style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
}

/** Explains an empty result, which may mean either no matches or an unreachable source. */
@Composable
private fun EmptyHint(tab: CatalogTab, query: String) {
  val text =
    when {
      // On the "url" tab an empty result means the pasted text failed the URL check, so the query
      // text is not considered.
      tab.id == "url" -> "That does not look like an https URL ending in .gguf."
      // A blank query has nothing to quote, so the message mentions only reachability.
      query.isBlank() -> "No results. ${tab.displayName} may also be unreachable — this source needs a live connection to it."
      else -> "Nothing matched \"$query\", or ${tab.displayName} is unreachable."
    }
  Text(text = text, style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
}
