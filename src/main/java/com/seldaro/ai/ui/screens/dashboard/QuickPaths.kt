/*
 * Defines the four development paths shown on the dashboard and the card that draws one of them.
 * Each DevPath entry passes a title, a subtitle, an icon, two gradient colors, a list of step
 * labels and a SidebarItem. PathCard reads the title, subtitle, icon, colors and steps to draw a
 * gradient strip, a gradient icon tile, two lines of text and up to three step chips with an
 * overflow count. What happens on click is left to the caller, which supplies onClick.
 */
package com.seldaro.ai.ui.screens.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.navigation.SidebarItem
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/**
 * Start and end colors for each path's gradient; the same pair tints that card's top strip, its
 * icon tile and its chips.
 */
private val ExploreStart  = Color(0xFF6366F1)
private val ExploreEnd    = Color(0xFF8B5CF6)

private val AnalyzeStart  = Color(0xFF0EA5E9)
private val AnalyzeEnd    = Color(0xFF2563EB)

private val BuildStart    = Color(0xFF22C55E)
private val BuildEnd      = Color(0xFF16A34A)

private val IntegrateStart= Color(0xFFEC4899)
private val IntegrateEnd  = Color(0xFFBE185D)

/**
 * Explore and Analyze each have four steps, so their cards show three chips plus a "+1" marker;
 * Build with AI and Integrate have three steps and show no marker.
 */
val DEV_PATHS = listOf(
    DevPath(
        "Explore",
        "Understand your codebase inside out",
        Icons.Default.Search,
        ExploreStart, ExploreEnd,
        listOf("Import", "Browse", "Symbols", "Search"),
        SidebarItem.CODE_BROWSER
    ),
    DevPath(
        "Analyze",
        "Architecture & quality at a glance",
        Icons.Default.AccountTree,
        AnalyzeStart, AnalyzeEnd,
        listOf("Architecture", "Dependencies", "Git History", "Metrics"),
        SidebarItem.ARCHITECTURE
    ),
    DevPath(
        "Build with AI",
        "AI-powered coding in your context",
        Icons.AutoMirrored.Filled.Chat,
        BuildStart, BuildEnd,
        listOf("Context", "Agent Chat", "Editor"),
        SidebarItem.AGENT
    ),
    DevPath(
        "Integrate",
        "Expose your code via MCP protocol",
        Icons.Default.Cloud,
        IntegrateStart, IntegrateEnd,
        listOf("MCP Server", "Tools", "Prompts"),
        SidebarItem.MCP_CONTROL
    )
)

/**
 * The caller's modifier gets a Button role so accessibility services announce the whole card as
 * one control, while PanelCard receives onClick for the click itself.
 */
@Composable
fun PathCard(path: DevPath, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Zero content padding lets the 3dp gradient strip span the card edge to edge; the inner
    // Column adds the padding back for everything below the strip.
    PanelCard(
        modifier = modifier.semantics { role = Role.Button },
        onClick  = onClick,
        contentPadding  = PaddingValues(0.dp)
    ) {
        // Gradient top strip
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(3.dp)
                .background(
                    Brush.horizontalGradient(listOf(path.colorA, path.colorB))
                )
        )

        // Only the content under the strip is inset by AiSpacing.lg, and its sections are
        // separated by AiSpacing.md.
        Column(
            modifier = Modifier.padding(AiSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(AiSpacing.md)
        ) {
            // SpaceBetween pushes the icon tile to the start and the arrow to the end. Both boxes
            // are 44dp, so the two icons share a center line.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Icon with gradient background
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .clip(RoundedCornerShape(AiRadius.lg))
                        .background(
                            Brush.linearGradient(listOf(path.colorA, path.colorB))
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // The path title doubles as the icon's content description, so screen readers
                    // hear the title even on the icon.
                    Icon(
                        path.icon,
                        contentDescription = path.title,
                        modifier = Modifier.size(18.dp),
                        tint = Color.White
                    )
                }

                // Arrow
                Box(
                    modifier = Modifier.size(44.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The arrow has no content description because the Button role already marks
                    // the card as actionable.
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowForward,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = AiTheme.colors.textTertiary
                    )
                }
            }

            // Keeps the title and subtitle 2dp apart, much tighter than the md spacing between the
            // other sections.
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(path.title, color = AiTheme.colors.textPrimary, style = AiTheme.type.heading)
                Text(path.subtitle, color = AiTheme.colors.textSecondary, style = AiTheme.type.caption)
            }

            // Feature chips
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
                verticalArrangement   = Arrangement.spacedBy(AiSpacing.xs)
            ) {
                // Shows at most three chips in list order, so for Analyze the chips are
                // Architecture, Dependencies and Git History, and an empty list draws none. Each
                // chip sits on colorA at 9% alpha with its text in full colorA.
                path.steps.take(3).forEach { step ->
                    Surface(
                        shape = RoundedCornerShape(AiRadius.xs),
                        color = path.colorA.copy(alpha = 0.09f)
                    ) {
                        Text(
                            step,
                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp),
                            color = path.colorA, style = AiTheme.type.caption
                        )
                    }
                }
                // The marker counts the hidden steps, so four steps give "+1". Lists of three or
                // fewer, including empty ones, show no marker.
                if (path.steps.size > 3) {
                    // Centered vertically so the plain text lines up with the padded chips in the
                    // same FlowRow line.
                    Text(
                        "+${path.steps.size - 3}",
                        modifier = Modifier.align(Alignment.CenterVertically),
                        color = AiTheme.colors.textSecondary, style = AiTheme.type.caption
                    )
                }
            }
        }
    }
}
