/*
 * Draws the dashboard's top banner in one of two forms. ProjectHero shows the active project's
 * name and path, Search and Ask AI buttons, and a strip of four totals. NoProjectHero is the
 * first-use form: it pitches importing a project, names the available AI providers and lists three
 * onboarding steps. HeroStat and OnboardStep are the repeated tiles inside these two, and
 * formatStat shortens the large totals. Nothing here holds state; each click callback is passed
 * straight to the button that fires it.
 */
package com.seldaro.ai.ui.screens.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Functions
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ai.AIProvider
import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.theme.AiGradients
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/** The active-project banner on the dashboard. */
@Composable
fun ProjectHero(
    project: IndexedDirectory,
    projectCount: Int,
    totalFiles: Long,
    totalSymbols: Long,
    totalChunks: Long,
    onSearch: () -> Unit,
    onAskAI: () -> Unit,
) {
    // clip comes before background so the brand gradient is cut to the rounded xl corners; in the
    // other order the gradient would paint a plain rectangle.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AiRadius.xl))
            .background(AiGradients.brand()),
    ) {
        // Stacks the header row (title block plus buttons) above the stats strip, spaced by
        // AiSpacing.lg.
        Column(Modifier.padding(AiSpacing.xl), verticalArrangement = Arrangement.spacedBy(AiSpacing.lg)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // weight(1f) gives this column whatever width the button row leaves over, so a
                // long name or path cannot push the buttons off the banner; the end padding keeps
                // a gap before them.
                Column(Modifier.weight(1f).padding(end = AiSpacing.lg), verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(AiRadius.sm))
                            .background(Color.White.copy(alpha = 0.15f)),
                    ) {
                        Row(
                            Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(5.dp),
                        ) {
                            // A 6dp dot in the theme's success foreground colour, drawn as the
                            // "active" marker beside the pill label.
                            Box(Modifier.size(6.dp).background(AiTheme.colors.success.fg, CircleShape))
                            Text("Active Project", color = Color.White, style = AiTheme.type.caption)
                        }
                    }
                    Text(project.name, color = Color.White, style = AiTheme.type.display)
                    // The path is held to one line and ellipsized, so deep folder paths do not
                    // grow the banner's height.
                    Text(
                        project.path, color = Color.White.copy(alpha = 0.65f),
                        style = AiTheme.type.code, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
                // Unweighted, so the two buttons take only their content width and the weighted
                // column to the left absorbs the rest.
                Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm + 2.dp), verticalAlignment = Alignment.Top) {
                    // Outlined secondary action on the brand gradient.
                    OutlinedButton(
                        onClick = onSearch,
                        modifier = Modifier.defaultMinSize(minHeight = 44.dp).semantics { this.role = Role.Button },
                        shape = RoundedCornerShape(AiRadius.lg),
                        border = BorderStroke(2.dp, Color.White.copy(alpha = 0.6f)),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
                    ) {
                        // The icon has no content description; the "Search" text beside it gives
                        // the button its accessible label.
                        Icon(Icons.Default.Search, null, Modifier.size(16.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("Search")
                    }
                    // Tonal primary action on a white container.
                    FilledTonalButton(
                        onClick = onAskAI,
                        modifier = Modifier.defaultMinSize(minHeight = 44.dp).semantics { this.role = Role.Button },
                        shape = RoundedCornerShape(AiRadius.lg),
                        colors = ButtonDefaults.filledTonalButtonColors(
                            containerColor = Color.White,
                            contentColor = AiGradients.brandStart,
                        ),
                    ) {
                        // As with Search, the visible "Ask AI" text is the label, so the icon has
                        // no description.
                        Icon(Icons.Default.AutoAwesome, null, Modifier.size(16.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("Ask AI")
                    }
                }
            }

            // Stats strip
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm), verticalAlignment = Alignment.Top) {
                // Each tile gets weight(1f), so the four tiles split the row width equally
                // whatever their text length.
                HeroStat("Files", formatStat(totalFiles), Icons.Default.Description, Modifier.weight(1f))
                HeroStat("Symbols", formatStat(totalSymbols), Icons.Default.Functions, Modifier.weight(1f))
                HeroStat("Chunks", formatStat(totalChunks), Icons.Default.Layers, Modifier.weight(1f))
                // The project count is shown as a plain integer and does not go through
                // formatStat.
                HeroStat("Projects", projectCount.toString(), Icons.Default.FolderOpen, Modifier.weight(1f))
            }
        }
    }
}

@Composable
fun HeroStat(label: String, value: String, icon: ImageVector, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so a weight from the parent row applies before the clip,
    // tint and padding; padding after background keeps the 10% white tint under the padded area
    // too.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(AiRadius.md))
            .background(Color.White.copy(alpha = 0.10f))
            .padding(AiSpacing.md),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.xs),
    ) {
        Icon(icon, null, Modifier.size(16.dp), tint = Color.White.copy(alpha = 0.75f))
        // The value uses the display size with the numeric font family swapped in.
        Text(value, color = Color.White, style = AiTheme.type.display.copy(fontFamily = AiTheme.type.numeric.fontFamily))
        Text(label, color = Color.White.copy(alpha = 0.65f), style = AiTheme.type.caption)
    }
}

/** Empty state for first use - guides the user to import a project. */
@Composable
fun NoProjectHero(providers: List<AIProvider>, onImport: () -> Unit) {
    // Lists at most three provider names, then counts the rest. With five providers A–E this gives
    // "A, B, C and 2 more". With exactly three it gives "A, B, C". With none, a generic phrase is
    // used instead.
    val providerNames = if (providers.isEmpty()) "your favorite AI model" else
        providers.map { it.name }.take(3).joinToString(", ") +
            if (providers.size > 3) " and ${providers.size - 3} more" else ""
    // Short alias for the theme colours used throughout this composable.
    val c = AiTheme.colors
    // The border is given the same xl rounded shape as the clip, so its outline follows the
    // clipped corners.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AiRadius.xl))
            .background(AiGradients.brandWash(alpha = 0.10f))
            .border(AiRadius.hairline, AiGradients.brandStart.copy(alpha = 0.2f), RoundedCornerShape(AiRadius.xl)),
    ) {
        Row(
            Modifier.padding(AiSpacing.xxl).fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.xl),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This text column is weighted to fill the space left after the fixed 260dp steps
            // column.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
                Box(
                    modifier = Modifier.clip(RoundedCornerShape(AiRadius.sm)).background(c.accent.copy(alpha = 0.12f)),
                ) {
                    Text(
                        "Welcome to Seldaro AI", color = c.accent, style = AiTheme.type.caption,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                    )
                }
                Text("Give your AI eyes on your code", color = c.textPrimary, style = AiTheme.type.display)
                // providerNames is interpolated here, so the sentence reads correctly for zero, a
                // few or many providers.
                Text(
                    "Import any local project to index symbols, map call graphs, detect dead code, and let $providerNames reason over your codebase via the built-in MCP server.",
                    color = c.textSecondary, style = AiTheme.type.body,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm + 2.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Tapping this button runs onImport; the caption beside it is static text.
                    PrimaryButton("Import Your First Project", onImport, icon = Icons.Default.Add)
                    Text("• 100% local · no cloud uploads", color = c.textSecondary, style = AiTheme.type.caption)
                }
            }
            // Steps
            Column(Modifier.width(260.dp), verticalArrangement = Arrangement.spacedBy(AiSpacing.sm + 2.dp)) {
                Text("Three steps, under a minute", color = c.textPrimary, style = AiTheme.type.bodyStrong)
                // Step numbers are passed as strings and rendered as given inside the circle
                // badge.
                OnboardStep("1", "Import a project", "Pick any folder — 19 languages supported.")
                OnboardStep("2", "Let it index", "Symbols, chunks, call graphs in seconds.")
                OnboardStep("3", "Ask anything", "Agent chat, MCP tools, or VS Code.")
            }
        }
    }
}

@Composable
fun OnboardStep(number: String, title: String, desc: String) {
    val c = AiTheme.colors
    Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm + 2.dp), verticalAlignment = Alignment.Top) {
        // A 24dp accent-tinted circle with the step number centred in it.
        Box(
            Modifier.size(24.dp).clip(CircleShape).background(c.accent.copy(alpha = 0.18f)),
            contentAlignment = Alignment.Center,
        ) { Text(number, color = c.accent, style = AiTheme.type.caption) }
        // Title and description are stacked 2dp apart beside the badge.
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(title, color = c.textPrimary, style = AiTheme.type.bodyStrong)
            Text(desc, color = c.textSecondary, style = AiTheme.type.caption)
        }
    }
}

/** A stat total in short form: 950, 1.2k, 3.4M. */
private fun formatStat(value: Long): String = when {
    // Values of a million and up are shown in millions with one decimal: 3_400_000 gives 3.4 and
    // renders "3.4M". Values from 1_000 to below a million are shown in thousands: 1_234 gives
    // 1.234 and renders "1.2k". Anything smaller, including zero, is printed as is, so 950 stays
    // "950".
    value >= 1_000_000 -> "%.1fM".format(value / 1_000_000.0)
    value >= 1_000 -> "%.1fk".format(value / 1_000.0)
    else -> value.toString()
}
