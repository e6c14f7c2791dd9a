/*
 * Reusable Compose building blocks: a numbered step marker, a centered empty-state panel, a
 * single-line search field and a one-letter badge for code symbol kinds. Each takes its data and
 * callbacks as parameters and reads colors, spacing and type from AiTheme, AiSpacing and AiRadius,
 * so they follow whatever theme surrounds them. SearchBar is the only one with internal state, a
 * remembered focus flag that changes its border. Its query text is owned by the caller, and all
 * edits, including clearing, go back through onQueryChange.
 */
package com.seldaro.ai.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.seldaro.ai.ui.theme.AiGradients
import com.seldaro.ai.ui.theme.AiPalette
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Small, reusable building blocks.
 */

@Composable
fun StepIndicator(
    number: Int,
    text: String,
    isDone: Boolean = false,
    isCurrent: Boolean = false,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.md - 2.dp)
    ) {
        val palette = AiTheme.colors
        // isDone is checked before isCurrent, so a step flagged both done and current gets the
        // success color and the check mark.
        val tint = when {
            isDone -> palette.success.fg
            isCurrent -> palette.accent
            else -> palette.borderStrong
        }
        Box(
            modifier = Modifier.size(24.dp).clip(CircleShape).background(tint),
            contentAlignment = Alignment.Center
        ) {
            // A completed step swaps its number for a check icon, so the number is no longer shown
            // once isDone is true.
            if (isDone) {
                Icon(
                    Icons.Default.Check,
                    contentDescription = "Step complete",
                    modifier = Modifier.size(14.dp),
                    tint = Color.White
                )
            } else {
                Text(
                    text = number.toString(),
                    color = Color.White,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        // The Row aligns to the top, so the 2dp top padding shifts the label's first line down
        // relative to the top edge of the 24dp circle.
        Text(
            text = text,
            modifier = Modifier.padding(top = 2.dp),
            style = AiTheme.type.body
        )
    }
}

@Composable
fun EmptyStateView(
    title: String,
    description: String,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    action: (@Composable () -> Unit)? = null
) {
    // fillMaxSize plus centered arrangement places the group in the middle of whatever space the
    // caller gives.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(AiSpacing.xxl),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(72.dp)
                .clip(CircleShape)
                .background(AiGradients.brandWash(0.08f)),
            contentAlignment = Alignment.Center
        ) {
            // The icon reuses the title as its accessibility description.
            Icon(
                icon,
                contentDescription = title,
                modifier = Modifier.size(32.dp),
                tint = AiTheme.colors.textTertiary
            )
        }
        Spacer(Modifier.height(AiSpacing.lg))
        Text(title, style = AiTheme.type.heading, color = AiTheme.colors.textPrimary)
        Spacer(Modifier.height(AiSpacing.sm))
        Text(
            text = description,
            color = AiTheme.colors.textSecondary,
            textAlign = TextAlign.Center,
            style = AiTheme.type.body
        )
        // The spacer is added only with an action, so there is no trailing gap when action is
        // null.
        if (action != null) {
            Spacer(Modifier.height(AiSpacing.lg))
            action()
        }
    }
}

/**
 * The field is controlled: it shows the query passed in and reports edits through onQueryChange,
 * so typing has no visible effect unless the caller feeds the new value back as query.
 */
@Composable
fun SearchBar(
    query: String,
    onQueryChange: (String) -> Unit,
    placeholder: String = "Search...",
    isSearching: Boolean = false,
    modifier: Modifier = Modifier,
    onSearch: (() -> Unit)? = null
) {
    val palette = AiTheme.colors
    val focusManager = LocalFocusManager.current
    // Local focus flag, written by onFocusChanged on the text field and read only to pick the
    // border color between borderFocus and border.
    var isFocused by remember { mutableStateOf(false) }

    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(AiRadius.sm),
        color = palette.panelAlt,
        border = BorderStroke(
            AiRadius.hairline,
            if (isFocused) palette.borderFocus else palette.border
        )
    ) {
        Row(
            modifier = Modifier.padding(horizontal = AiSpacing.md, vertical = AiSpacing.sm),
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = "Search",
                modifier = Modifier.size(16.dp),
                tint = palette.textSecondary
            )
            // weight(1f) gives the field all row width left after the search icon and any trailing
            // spinner or clear button.
            BasicTextField(
                value = query,
                onValueChange = onQueryChange,
                modifier = Modifier
                    .weight(1f)
                    .onFocusChanged { isFocused = it.isFocused },
                textStyle = AiTheme.type.body.copy(color = palette.textPrimary),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = {
                    focusManager.clearFocus()
                    onSearch?.invoke()
                }),
                singleLine = true,
                cursorBrush = SolidColor(palette.accent),
                decorationBox = { innerTextField ->
                    Box(contentAlignment = Alignment.TopStart) {
                        // The placeholder is drawn in the same Box as the input and only while
                        // query is empty, so it disappears with the first typed character and
                        // returns when the text is cleared.
                        if (query.isEmpty()) {
                            Text(
                                text = placeholder,
                                color = palette.textTertiary,
                                style = AiTheme.type.body
                            )
                        }
                        innerTextField()
                    }
                }
            )

            // The spinner and the clear button are independent, so both can show at once while a
            // non-empty query is being searched.
            if (isSearching) {
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    color = palette.accent,
                    strokeWidth = 1.5.dp
                )
            }
            if (query.isNotEmpty()) {
                // Clearing calls onQueryChange with an empty string instead of editing the field
                // directly, so the caller's state is reset and the placeholder comes back on the
                // next composition.
                IconButton(onClick = { onQueryChange("") }) {
                    Icon(
                        Icons.Default.Cancel,
                        contentDescription = "Clear search",
                        modifier = Modifier.size(15.dp),
                        tint = palette.textSecondary
                    )
                }
            }
        }
    }
}

@Composable
fun SymbolKindBadge(kind: String, modifier: Modifier = Modifier) {
    // Single-letter label for the symbol kind, tinted by AiPalette.
    val color = AiPalette.symbolKind(kind)
    // Known kinds collapse to a fixed letter, for example "def" and "method" both give "F" and
    // "const" gives "K". Any other kind falls back to its first character uppercased, so "module"
    // gives "M", and an empty kind gives an empty label.
    val label = when (kind) {
        "function", "func", "fun", "def", "method" -> "F"
        "class", "data_class", "abstract_class", "sealed_class" -> "C"
        "struct", "record" -> "S"
        "interface", "protocol", "trait" -> "I"
        "enum" -> "E"
        "var" -> "V"
        "let", "val", "const" -> "K"
        "object" -> "O"
        "type", "typealias" -> "T"
        "actor" -> "A"
        else -> kind.take(1).uppercase()
    }

    // The badge has a fixed 22dp size and is clipped to the extraSmall design-system shape before
    // the background is drawn, so the color fills only the rounded area.
    Box(
        modifier = modifier
            .size(22.dp)
            .clip(SeldaroDesignSystem.shapes.extraSmall)
            .background(color),
        contentAlignment = Alignment.Center
    ) {
        // The text is white, monospace and bold at 10sp, so every letter shows at the same size on
        // any kind color.
        Text(
            text = label,
            color = Color.White,
            style = MaterialTheme.typography.labelSmall.copy(
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace
            )
        )
    }
}
