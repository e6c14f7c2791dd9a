package com.seldaro.ai.ui.screens.training

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import com.seldaro.ai.training.StopMode
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

// A selectable cancel option row with a radio button, a title and a detail line,
// plus small helpers that write a value into a screen state holder.

@Composable
private fun CancelChoice(
    title: String,
    detail: String,
    selected: Boolean,
    tag: String,
    onSelect: () -> Unit,
) {
    // selectable with Role.RadioButton lets accessibility services announce the whole row as one
    // radio option, with title and detail read together.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(tag)
            .selectable(
                selected = selected,
                onClick = onSelect,
                role = Role.RadioButton,
            ),
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The radio has no click handler of its own because the whole row handles selection.
        // Giving it onSelect too would add a second, smaller tap target.
        RadioButton(selected = selected, onClick = null)
        Column {
            Text(title, style = AiTheme.type.bodyStrong, color = AiTheme.colors.textPrimary)
            Text(detail, style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
        }
    }
}

/**
 * Writing the holder's value makes every composable that reads it recompose.
 */
private fun setJobTab(s: androidx.compose.runtime.MutableState<JobTab>, v: JobTab) { s.value = v }
private fun setFilterText(s: androidx.compose.runtime.MutableState<String>, v: String) { s.value = v }
private fun setLogLevel(s: androidx.compose.runtime.MutableState<LogLevel>, v: LogLevel) { s.value = v }
private fun setStopMode(s: androidx.compose.runtime.MutableState<StopMode>, v: StopMode) { s.value = v }
