/*
 * Draws one tappable commit entry at least 44 dp high, with the message's first line above the
 * short hash and the author.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.ai.indexer.GitCommit
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ui.component.premium.seldaroPress

/** One commit of the history: first message line, short hash and author. */
@Composable
fun CommitRow(commit: GitCommit, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().heightIn(min = 44.dp).seldaroPress(onClick = onClick).padding(AiSpacing.sm)) {
        // Only the first line of a multi-line message is shown, so Fix crash followed by a blank
        // line and details reads as Fix crash; an empty message gives an empty line.
        Text(
            commit.message.lineSequence().firstOrNull().orEmpty(),
            style = AiTheme.type.body,
            color = AiTheme.colors.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // take(7) returns the whole hash when it is shorter than seven characters.
        Text("${commit.hash.take(7)} · ${commit.authorName}", style = AiTheme.type.codeSmall, color = AiTheme.colors.textTertiary)
    }
}
