/*
 * Renders a collapsible terminal panel that sends typed or preset commands to a TerminalViewModel
 * and shows the entries it publishes. The view model's entries and running flows drive what is
 * drawn, while expansion, input text and scroll position are local remembered state. Typed
 * commands from the keyboard or the Run label go through runInput, which drops blank input or
 * input sent while a command is running, then calls vm.run with the workdir and clears the field.
 * TerminalAction draws the clickable text labels for the presets, Clear and Run.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.TerminalViewModel
import com.seldaro.ai.workspace.WorkspaceState
import org.koin.compose.viewmodel.koinViewModel

/**
 * Embedded command runner. This is **not** a shell: commands are run as direct argv
 * (no pipes or redirects).
 */
@Composable
fun WorkspaceTerminalPanel(workdir: String?, modifier: Modifier = Modifier) {
    // Obtained through Koin, so the entries list and running flag are owned by the view model;
    // this composable only observes them.
    val vm: TerminalViewModel = koinViewModel()
    val entries by vm.entries.collectAsState()
    val running by vm.running.collectAsState()

    // Starts false, so the panel first shows only the header row; expanded and input use remember,
    // not rememberSaveable, so a configuration change resets them.
    var expanded by remember { mutableStateOf(false) }
    var input by remember { mutableStateOf("") }
    val listState = rememberScrollState()
    val c = AiTheme.colors

    // Keyed on the entry count only: going from 2 to 3 entries while expanded scrolls to the
    // bottom, but expanding later with the count unchanged does not re-run the effect.
    LaunchedEffect(entries.size) {
        if (expanded) listState.animateScrollTo(listState.maxValue)
    }

    Column(modifier.background(c.canvas)) {
        // Tapping anywhere on this 32dp header toggles expansion, including when the tap misses
        // the icons.
        Row(
            Modifier
                .fillMaxWidth()
                .height(32.dp)
                .clickable { expanded = !expanded }
                .padding(horizontal = AiSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        ) {
            Icon(
                if (expanded) Icons.Default.KeyboardArrowDown else Icons.Default.KeyboardArrowUp,
                if (expanded) "Collapse terminal" else "Expand terminal",
                Modifier.size(14.dp), tint = c.textSecondary,
            )
            Icon(Icons.Default.Terminal, null, Modifier.size(13.dp), tint = c.textSecondary)
            Text("TERMINAL", color = c.textSecondary, style = AiTheme.type.overline)
            if (running) Text("running…", color = c.accent, style = AiTheme.type.caption)
            Spacer(Modifier.weight(1f))
            // The presets call vm.run directly rather than through runInput, so they are not gated
            // by the running flag. The "git diff" label sends "git diff --stat".
            if (expanded) {
                TerminalAction("git status") { vm.run("git status", workdir) }
                TerminalAction("git diff") { vm.run("git diff --stat", workdir) }
                TerminalAction("Clear") { vm.clear() }
            }
        }

        if (expanded) {
            HorizontalDivider(color = c.borderSubtle)
            Column(
                Modifier
                    .fillMaxWidth()
                    .height(170.dp)
                    .verticalScroll(listState)
                    .padding(AiSpacing.sm),
                verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            ) {
                // Empty-state hint; displayName may give null, in which case the text falls back
                // to "the project".
                if (entries.isEmpty()) {
                    Text(
                        "Run a command in ${WorkspaceState.displayName(workdir) ?: "the project"}. " +
                            "Direct argv — no shell pipes or redirects.",
                        color = c.textTertiary, style = AiTheme.type.caption,
                    )
                }
                for (e in entries) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                        Text("$ ${e.command}", color = c.accent, style = AiTheme.type.code, modifier = Modifier.weight(1f))
                        // Only entries flagged as failed get the red pill, showing their exit
                        // code.
                        if (e.failed) StatusPill(text = "exit ${e.exitCode}", status = AiStatus.Danger)
                    }
                    // Output is drawn in full inside the fixed 170dp scrolling column, so long
                    // output grows the scroll range rather than the panel.
                    Text(e.output, color = c.textSecondary, style = AiTheme.type.code)
                }
            }
            HorizontalDivider(color = c.borderSubtle)
            Row(
                Modifier.fillMaxWidth().padding(horizontal = AiSpacing.md, vertical = AiSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            ) {
                Text("$", color = c.textTertiary, style = AiTheme.type.code)
                // Single-line field whose IME action is Go; both onDone and onGo submit, so either
                // action a keyboard reports runs the input.
                BasicTextField(
                    value = input, onValueChange = { input = it },
                    modifier = Modifier.weight(1f),
                    textStyle = AiTheme.type.code.copy(color = c.textPrimary),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                    keyboardActions = KeyboardActions(
                        onDone = { runInput(vm, workdir, input, running) { input = "" } },
                        onGo = { runInput(vm, workdir, input, running) { input = "" } },
                    ),
                    cursorBrush = SolidColor(c.accent),
                    decorationBox = { inner ->
                        if (input.isEmpty()) Text("e.g. git log --oneline -5", color = c.textTertiary, style = AiTheme.type.code)
                        inner()
                    },
                )
                // Disabled for blank input or while running; runInput repeats the same check
                // because the keyboard actions have no enabled gate of their own.
                TerminalAction(if (running) "Running…" else "Run", enabled = input.isNotBlank() && !running) {
                    runInput(vm, workdir, input, running) { input = "" }
                }
            }
        }
    }
}

/**
 * Guard shared by every typed-command path: vm.run is called only with non-blank input while
 * nothing is running, and clear runs after vm.run so the field empties only for a command that was
 * actually sent.
 */
private fun runInput(vm: TerminalViewModel, workdir: String?, input: String, running: Boolean, clear: () -> Unit) {
    if (input.isBlank() || running) return
    vm.run(input, workdir); clear()
}

/**
 * With enabled false the clickable modifier is left off entirely and the label turns tertiary, so
 * taps do nothing. Padding is applied after the optional clickable, so the padded area also
 * responds to taps.
 */
@Composable
private fun TerminalAction(label: String, enabled: Boolean = true, onClick: () -> Unit) {
    val c = AiTheme.colors
    Text(
        label,
        modifier = (if (enabled) Modifier.clickable(onClick = onClick) else Modifier).padding(horizontal = AiSpacing.xs, vertical = 2.dp),
        color = if (enabled) c.accent else c.textTertiary,
        style = AiTheme.type.caption,
    )
    // Adds a 2dp gap after each label; the parent Row's spacing is applied on top of it.
    Spacer(Modifier.width(2.dp))
}
