/*
 * Renders a centred, pill-shaped chip for one grounding citation, using warning colours when the
 * citation is empty and info colours otherwise. The press handler here and GroundingChipContent
 * share one remembered expansion state, and presses toggle it only when the citation lists files.
 */
package com.seldaro.ai.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.seldaro.ai.model.GroundingCitation
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.ui.theme.StatusTone
import com.seldaro.ui.component.premium.seldaroPress

@Composable
fun GroundingChip(citation: GroundingCitation, modifier: Modifier = Modifier) {
    val tone = if (citation.isEmpty) AiTheme.colors.warning else AiTheme.colors.info
    // The MutableState object itself is kept, not just its value, so the same state can be passed
    // to GroundingChipContent while the delegate below reads and writes it here.
    val expandedState: MutableState<Boolean> = remember { mutableStateOf(false) }
    var expanded by expandedState
    val hasFiles = citation.files.isNotEmpty()
    Row(
        modifier = modifier.fillMaxWidth().padding(vertical = AiSpacing.xs),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Center,
    ) {
        // The chip's width is capped at 520 dp, and the centred Row keeps a narrower chip in the
        // middle of the full-width line.
        Surface(
            shape = RoundedCornerShape(AiRadius.pill),
            color = tone.bg,
            border = BorderStroke(AiRadius.hairline, tone.border),
            modifier = Modifier
                .widthIn(max = 520.dp)
                .testTag("grounding_chip")
                .then(
                    // Only chips with attached files can be toggled open.
                    if (hasFiles) Modifier.seldaroPress(onClick = { expanded = !expanded })
                    else Modifier
                ),
        ) {
            GroundingChipContent(hasFiles, citation, tone, expandedState)
        }
    }
}
