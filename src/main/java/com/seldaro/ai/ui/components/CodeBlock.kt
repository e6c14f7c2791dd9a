package com.seldaro.ai.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.platform.rememberClipboardCopy
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.util.rememberHighlightedAnnotatedString
import kotlinx.coroutines.delay

/**
 * Renders a block of source code with syntax highlighting and horizontal scrolling for long lines.
 * When a [language] is given, a header with a language badge and a copy-to-clipboard button is
 * shown above the code.
 *
 * @param code the raw source code to display (highlighted, never executed).
 * @param language optional language hint used for highlighting; `null` hides the header.
 * @param modifier applied to the outermost column.
 */
@Composable
fun CodeBlock(
    code: String,
    language: String? = null,
    modifier: Modifier = Modifier
) {
    val highlighted = rememberHighlightedAnnotatedString(code, language)
    val copyToClipboard = rememberClipboardCopy()
    var copied by remember { mutableStateOf(false) }

    // Reset the "copied" confirmation after a short delay.
    LaunchedEffect(copied) {
        if (copied) {
            delay(1_500)
            copied = false
        }
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)
    ) {
        // Without a language there is no header, so a plain block offers no copy button, only text
        // selection.
        if (language != null) {
            // The weighted spacer pushes the copy button to the end of the header row.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Surface(
                    shape = RoundedCornerShape(AiRadius.xs),
                    color = AiTheme.colors.panelAlt,
                    border = BorderStroke(AiRadius.hairline, AiTheme.colors.borderSubtle)
                ) {
                    Text(
                        text = language,
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                        style = AiTheme.type.codeSmall,
                        color = AiTheme.colors.textSecondary
                    )
                }
                Spacer(Modifier.weight(1f))
                // The log records only the character count, never the copied code.
                CopyIconButton(
                    text = code,
                    copied = copied,
                    onCopied = {
                        copied = true
                        Logger.d("CodeBlock", "code copied to clipboard (${code.length} chars)")
                    },
                    clipboardSetter = copyToClipboard
                )
            }
        }
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(AiRadius.sm),
            color = AiTheme.colors.panelAlt,
            border = BorderStroke(AiRadius.hairline, AiTheme.colors.borderSubtle)
        ) {
            // Lets the user select and copy part of the code by hand, independent of the copy
            // button.
            SelectionContainer {
                Text(
                    text = highlighted,
                    modifier = Modifier
                        .horizontalScroll(rememberScrollState())
                        .padding(AiSpacing.md),
                    style = AiTheme.type.code
                )
            }
        }
    }
}

/**
 * A copy-to-clipboard [IconButton] that shows a tooltip above it once [copied] becomes true.
 */
@Composable
fun CopyIconButton(
    text: String,
    copied: Boolean,
    onCopied: () -> Unit,
    clipboardSetter: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val tooltipState = rememberTooltipState()
    // Runs only when copied changes. The tooltip is requested on the false-to-true edge, and the
    // reset back to false only relaunches the effect without showing it.
    LaunchedEffect(copied) {
        if (copied) tooltipState.show()
    }
    TooltipBox(
        positionProvider = TooltipDefaults.rememberTooltipPositionProvider(TooltipAnchorPosition.Above),
        state = tooltipState,
        tooltip = {
            PlainTooltip { Text("Copied") }
        }
    ) {
        IconButton(
            onClick = {
                clipboardSetter(text)
                onCopied()
            },
            modifier = modifier
        ) {
            Icon(
                imageVector = Icons.Default.ContentCopy,
                contentDescription = "Copy",
                modifier = Modifier.size(15.dp),
                tint = AiTheme.colors.textSecondary
            )
        }
    }
}

/**
 * A one-tap copy button for a single value.
 * Self-contained: it owns the clipboard write and the transient "copied" confirmation state, and
 * reuses [CopyIconButton]'s copy affordance.
 */
@Composable
fun CopyValueIconButton(value: String, modifier: Modifier = Modifier) {
    val copyToClipboard = rememberClipboardCopy()
    var copied by remember { mutableStateOf(false) }
    // Same 1.5 s reset as in CodeBlock. Each button owns its own flag, so several on one screen
    // confirm independently.
    LaunchedEffect(copied) {
        if (copied) {
            delay(1_500)
            copied = false
        }
    }
    CopyIconButton(
        text = value,
        copied = copied,
        onCopied = { copied = true },
        clipboardSetter = copyToClipboard,
        modifier = modifier
    )
}

/**
 * A read-only value box with a one-tap copy button ([CopyValueIconButton]), styled like
 * [CodeBlock]'s surface.
 *
 * Set [masked] for credential-like values: the value is shown in a fixed short middle form
 * and a reveal toggle is offered, with the reveal auto-collapsing after a few seconds — so secrets
 * are not shown verbatim by default but can still be copied. Unmasked values are simply ellipsized
 * if they overflow.
 *
 * @param value the text to display and copy.
 * @param modifier applied to the outer column.
 * @param label optional small caption above the value; hidden when null.
 * @param masked mask a secret-like value at rest behind a reveal toggle.
 */
@Composable
fun CopyableField(
    value: String,
    modifier: Modifier = Modifier,
    label: String? = null,
    masked: Boolean = false
) {
    var revealed by remember { mutableStateOf(false) }
    // Keyed on revealed, so each reveal starts a fresh 5-second timer. Hiding by hand cancels the
    // pending reset.
    LaunchedEffect(revealed) {
        if (revealed) {
            delay(5_000)
            revealed = false
        }
    }
    val displayed = when {
        !masked || revealed -> value
        // Values of eight characters or fewer become all bullets, so no character leaks. Longer
        // values always show 18 characters: the first 4, an ellipsis, 8 bullets, an ellipsis and
        // the last 4. For example, a 40-character key shows its first and last four characters and
        // hides the length.
        value.length <= 8 -> "•".repeat(value.length)
        else -> value.take(4) + "…" + "•".repeat(8) + "…" + value.takeLast(4)
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)
    ) {
        if (label != null) {
            Text(label, style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
        }
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(AiRadius.sm),
            color = AiTheme.colors.panelAlt,
            border = BorderStroke(AiRadius.hairline, AiTheme.colors.border)
        ) {
            Row(
                modifier = Modifier.padding(start = AiSpacing.md, end = AiSpacing.xs),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight lets the text take the space left after the icon buttons. Unmasked
                // overflow is cut to one ellipsized line rather than pushing the buttons out.
                Text(
                    text = displayed,
                    modifier = Modifier
                        .weight(1f)
                        .padding(vertical = AiSpacing.sm),
                    style = AiTheme.type.code,
                    color = AiTheme.colors.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The reveal toggle is offered only for masked fields. Unmasked fields always show
                // the value as is.
                if (masked) {
                    IconButton(onClick = { revealed = !revealed }) {
                        Icon(
                            imageVector = if (revealed) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                            contentDescription = if (revealed) "Hide value" else "Reveal value",
                            modifier = Modifier.size(15.dp),
                            tint = AiTheme.colors.textSecondary
                        )
                    }
                }
                // Copies the full value, never the masked text, so copying works without
                // revealing.
                CopyValueIconButton(value = value)
            }
        }
    }
}
