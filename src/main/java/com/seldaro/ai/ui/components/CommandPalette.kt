/*
 * Shows a full-screen dimmed overlay with a search panel that filters and ranks commands through
 * rankCommands and lets the user run one by keyboard, mouse hover or click. The typed query and a
 * raw selectedIndex are the only local state. The ranked results are derived from the query, and
 * the selection is clamped against them on every recomposition, so the highlighted row, the Enter
 * key and the scroll effects all read one consistent index. Tapping the scrim or pressing Escape
 * calls onDismiss, and choosing a row calls onExecuted. Hover on a row writes back into the same
 * selection that the arrow keys move.
 */
package com.seldaro.ai.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.seldaro.ai.commands.PaletteCommand
import com.seldaro.ai.commands.rankCommands
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/**
 * Command palette — a centered panel, at most 560dp wide, with a search field and a
 * ranked result list. Query and selection are reset whenever [visible] changes.
 */
@Composable
fun CommandPalette(
    visible: Boolean,
    commands: List<PaletteCommand>,
    recentIds: List<String>,
    onDismiss: () -> Unit,
    onExecuted: (PaletteCommand) -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    val colors = AiTheme.colors
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = fadeIn(tween(120)),
        exit = fadeOut(tween(80)),
    ) {
        // The scrim fills the screen and dismisses on any tap that the panel does not consume;
        // indication is null so the tap draws no ripple.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.50f))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onDismiss,
                ),
        ) {
            var query by remember(visible) { mutableStateOf("") }
            var selectedIndex by remember(visible) { mutableIntStateOf(0) }

            // derivedStateOf reads query, so the ranking is recomputed as the user types. The
            // remember keys rebuild it when new commands or recentIds lists arrive; without them
            // the lambda would keep the lists it first captured.
            val results by remember(commands, recentIds) {
                derivedStateOf { rankCommands(commands, query, recentIds) }
            }
            // selectedIndex can point past the end after results shrink, so every reader uses this
            // clamped value instead. With 3 results and selectedIndex 5 it gives 2. With no
            // results the upper bound would be -1, below the lower bound, so coerceAtLeast(0)
            // keeps coerceIn from throwing and yields 0.
            val selected = selectedIndex.coerceIn(0, (results.size - 1).coerceAtLeast(0))
            val listState = rememberLazyListState()

            // This only forwards the command. Nothing here hides the palette afterwards; it closes
            // only when the caller changes visible.
            fun execute(cmd: PaletteCommand) {
                onExecuted(cmd)
            }

            val focusRequester = remember { FocusRequester() }
            // runCatching keeps a failed focus request, for example when the requester is not yet
            // attached to the field, from crashing the effect.
            LaunchedEffect(visible) {
                if (visible) {
                    runCatching { focusRequester.requestFocus() }
                }
            }

            // This is keyed on the count only, so a new query that changes how many results there
            // are jumps the list back to the top, while a re-ranking with the same count keeps the
            // scroll position.
            LaunchedEffect(results.size) {
                if (results.isNotEmpty()) listState.scrollToItem(0)
            }
            // This keeps the highlighted row on screen as the arrow keys move it. The indices
            // check skips the empty case, where selected is 0 but no item exists.
            LaunchedEffect(selected) {
                if (selected in results.indices) listState.animateScrollToItem(selected)
            }

            // maxWidth comes from BoxWithConstraints. On a 1000dp-wide window the panel is 560dp;
            // on narrow screens it shrinks to the window width less AiSpacing.xxl.
            val panelWidth = minOf(560.dp, maxWidth - AiSpacing.xxl)

            // The shadow is not clipped so it draws outside the rounded panel. The top offset is
            // halved in compact mode.
            Surface(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = if (compact) 48.dp else 96.dp)
                    .width(panelWidth)
                    .shadow(24.dp, RoundedCornerShape(AiRadius.xl), clip = false)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = {}, // consume clicks so they don't dismiss
                    ),
                shape = RoundedCornerShape(AiRadius.xl),
                color = colors.raised,
                border = BorderStroke(AiRadius.hairline, colors.border),
            ) {
                Column {
                    // Search row
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(44.dp)
                            .padding(horizontal = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                    ) {
                        Icon(
                            Icons.Default.Search,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = colors.textSecondary,
                        )
                        val textStyle = AiTheme.type.body.copy(color = colors.textPrimary)
                        // Every edit resets the selection to 0, so the best-ranked match is
                        // highlighted after each keystroke.
                        BasicTextField(
                            value = query,
                            onValueChange = { query = it; selectedIndex = 0 },
                            modifier = Modifier
                                .weight(1f)
                                .focusRequester(focusRequester)
                                .onPreviewKeyEvent { ev ->
                                    if (ev.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                                    // The preview handler sees keys before the text field does, so
                                    // returning true keeps arrows, Enter and Escape from reaching
                                    // the field. Only KeyDown is handled, so a key release does
                                    // not act a second time.
                                    when (ev.key) {
                                        Key.DirectionDown -> {
                                            if (results.isNotEmpty()) {
                                                // This wraps from the last row to the first: with 3
                                                // results and selected 2 it gives (2+1)%3 = 0.
                                                selectedIndex = (selected + 1) % results.size; true
                                            } else false
                                        }
                                        Key.DirectionUp -> {
                                            if (results.isNotEmpty()) {
                                                // Adding results.size before subtracting keeps the
                                                // value non-negative: with 3 results and selected 0
                                                // it gives (0+3-1)%3 = 2, the last row.
                                                selectedIndex = (selected + results.size - 1) % results.size; true
                                            } else false
                                        }
                                        Key.Enter -> {
                                            // Enter is consumed even when there is no result, so
                                            // it never reaches the single-line field.
                                            results.getOrNull(selected)?.let { execute(it) }; true
                                        }
                                        Key.Escape -> { onDismiss(); true }
                                        else -> false
                                    }
                                },
                            textStyle = textStyle,
                            singleLine = true,
                            cursorBrush = SolidColor(colors.accent),
                            decorationBox = { inner ->
                                Box {
                                    // The placeholder shows only while the query is empty. inner()
                                    // is drawn after it so the cursor and text sit on top.
                                    if (query.isEmpty()) {
                                        Text(
                                            "Search screens and actions…",
                                            color = colors.textTertiary,
                                            style = AiTheme.type.body,
                                        )
                                    }
                                    inner()
                                }
                            },
                        )
                    }

                    HorizontalDivider(color = colors.borderSubtle)

                    // With no ranked results, a fixed-height "No matches" box replaces the list
                    // and the key-hint footer.
                    if (results.isEmpty()) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(64.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                "No matches",
                                color = colors.textTertiary,
                                style = AiTheme.type.caption,
                            )
                        }
                    } else {
                        // The list grows with its content up to 380dp, which is nine and a half
                        // 40dp rows, and scrolls beyond that. It shares listState with the scroll
                        // effects above.
                        LazyColumn(
                            modifier = Modifier.heightIn(max = 380.dp),
                            state = listState,
                        ) {
                            // Rows are keyed by cmd.id, so ids must be unique within results; a
                            // repeated key makes LazyColumn throw. The index passed on is the
                            // row's position in results, which is the same scale that selected
                            // uses.
                            itemsIndexed(results, key = { _, cmd -> cmd.id }) { index, cmd ->
                                PaletteRow(
                                    command = cmd,
                                    selected = index == selected,
                                    onHover = { selectedIndex = index },
                                    onClick = { execute(cmd) },
                                )
                            }
                        }

                        // The key-hint footer appears only outside compact mode, and only when
                        // there are results.
                        if (!compact) {
                            HorizontalDivider(color = colors.borderSubtle)
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(28.dp)
                                    .padding(horizontal = 14.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    "↑↓ navigate · ↵ open · esc close",
                                    color = colors.textTertiary,
                                    style = AiTheme.type.overline,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one 40dp result row whose background and accent bar follow the selected flag it is given.
 * A single interaction source drives both hover and click. When the pointer enters the row,
 * onHover fires once per hover start, which lets the parent move its shared selection so mouse and
 * keyboard never highlight different rows. Clicking calls onClick with no ripple. The title and
 * optional subtitle take the free width, and the uppercase group label is pushed to the trailing
 * edge.
 */
@Composable
private fun PaletteRow(
    command: PaletteCommand,
    selected: Boolean,
    onHover: () -> Unit,
    onClick: () -> Unit,
) {
    val colors = AiTheme.colors
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    LaunchedEffect(hovered) {
        if (hovered) onHover()
    }

    val bg = when {
        selected -> colors.accent.copy(alpha = 0.12f)
        else -> Color.Transparent
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .background(bg)
            .hoverable(interaction)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The 2dp accent bar sits at the row's start edge, and only on the selected row.
        if (selected) {
            Box(
                Modifier
                    .padding(start = 2.dp)
                    .size(width = 2.dp, height = 16.dp)
                    .background(colors.accent, RoundedCornerShape(1.dp)),
            )
        }
        Row(
            modifier = Modifier.padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.md - 2.dp),
        ) {
            // Commands without an icon fall back to a right-pointing arrow, so every row keeps the
            // same icon column.
            Icon(
                command.icon ?: Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = if (selected) colors.textPrimary else colors.textSecondary,
            )
            // The weighted inner row takes all leftover width, so long titles ellipsize instead of
            // pushing the group label off the row.
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.weight(1f)) {
                Text(
                    command.title,
                    color = colors.textPrimary,
                    style = AiTheme.type.body,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The subtitle is appended after a dot separator in a smaller, dimmer style, and
                // only when the command has one.
                if (command.subtitle != null) {
                    Text(
                        "  ·  ${command.subtitle}",
                        color = colors.textTertiary,
                        style = AiTheme.type.caption,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Spacer(modifier = Modifier.width(AiSpacing.sm))
            // The group label is upper-cased and drawn at 60% alpha so it reads as secondary to
            // the title.
            Text(
                command.group.uppercase(),
                color = colors.textTertiary.copy(alpha = 0.6f),
                style = AiTheme.type.overline,
                maxLines = 1,
            )
        }
    }
}
