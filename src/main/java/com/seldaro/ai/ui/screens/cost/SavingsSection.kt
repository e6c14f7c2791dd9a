/*
 * Renders the cost screen's subscription usage banner, a three-tile estimate of the tokens and
 * cost avoided, and a card of cost-saving tips. Each public composable reads only its arguments
 * and theme values, and none keeps state between recompositions. SavingsSection derives every
 * figure from the totals passed in by applying one fixed multiplier. It then hands preformatted
 * strings to the private tile composable, while CostTipsCard hands each row to CostTip.
 */
package com.seldaro.ai.ui.screens.cost

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.seldaro.ai.auth.Subscription
import com.seldaro.ai.auth.SubscriptionTier
import com.seldaro.ai.mcp.McpMetricsSnapshot
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.ui.theme.StatusTone

/**
 * MCP savings estimates and the authenticated user's
 * subscription banner.
 */

@Composable
fun SubscriptionBanner(subscription: Subscription) {
    // Skips the banner entirely for a free-tier account with no allowance and no usage. A free
    // account with any allowance or any usage still gets the banner.
    if (subscription.monthlyTokenAllowance == 0L &&
        subscription.tokensUsedThisMonth == 0L &&
        subscription.tier == SubscriptionTier.FREE
    ) return
    val isFree = subscription.tier == SubscriptionTier.FREE
    val overLimit = subscription.isOverLimit
    // Both counts go through formatTokenCount, so used and allowance read in the same units, as
    // "used of allowance / month".
    val usageText = "${formatTokenCount(subscription.tokensUsedThisMonth)} tokens used of " +
        "${formatTokenCount(subscription.monthlyTokenAllowance)} / month"
    // The over-limit flag comes from Subscription rather than from comparing the two counts here.
    // It switches both the message suffix and the banner status to Warning.
    val message = if (overLimit) {
        "${subscription.tier.displayName} — $usageText. Monthly allowance exceeded."
    } else {
        "${subscription.tier.displayName} — $usageText"
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the banner take whatever width the optional Upgrade button leaves.
        ErrorBanner(
            message = message,
            modifier = Modifier.weight(1f),
            status = if (overLimit) AiStatus.Warning else AiStatus.Info,
        )
        if (isFree) {
            // The handler is read here, in composable scope, because a CompositionLocal cannot be
            // read inside the onClick lambda; the lambda captures it instead.
            val uriHandler = LocalUriHandler.current
            SecondaryButton(
                text = "Upgrade",
                size = AiButtonSize.Compact,
                onClick = { uriHandler.openUri("https://billing.codexa.example") },
            )
        }
    }
}

@Composable
fun SavingsSection(snapshot: McpMetricsSnapshot, totalTokens: Long, totalCost: Double) {
    // The estimate without the index is the actual total times a fixed factor of 8, truncated to
    // whole tokens. For example, 1,000 tokens and a cost of 0.50 become 8,000 tokens and 4.00.
    val estimatedWithoutTokens = (totalTokens * 8.0).toLong()
    val estimatedWithoutCost = totalCost * 8.0
    // The savings are therefore seven times the actual figures: 7,000 tokens and 3.50 in that
    // example.
    val savedTokens = estimatedWithoutTokens - totalTokens
    val savedCost = estimatedWithoutCost - totalCost
    // In the example, 3.50 / 4.00 × 100 = 87.5, which toLong truncates to 87. Both values scale
    // with totalCost, so any positive cost lands near that figure. A zero or negative cost yields
    // 0 instead of dividing by zero.
    val savingsPercent = if (estimatedWithoutCost > 0) ((savedCost / estimatedWithoutCost) * 100).toLong() else 0L
    val toolCount = snapshot.toolMetrics.size
    SectionLabel("Savings Estimate")
    PanelCard(modifier = Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.lg)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.md),
                verticalAlignment = Alignment.Top,
            ) {
                // The three tiles share equal weight, so they split the row into thirds, colored
                // danger, success and info in that order.
                SavingsTile(
                    heading = "Without Codexa",
                    tokens = "~${formatTokenCount(estimatedWithoutTokens)} tokens",
                    cost = "~${formatCost(estimatedWithoutCost)}",
                    note = "Sending full files to AI",
                    tone = AiTheme.colors.danger,
                    modifier = Modifier.weight(1f),
                )
                SavingsTile(
                    heading = "With Codexa",
                    tokens = "${formatTokenCount(totalTokens)} tokens",
                    cost = formatCost(totalCost),
                    note = "Indexed symbols, chunks, structure",
                    tone = AiTheme.colors.success,
                    modifier = Modifier.weight(1f),
                )
                SavingsTile(
                    heading = "You Save",
                    tokens = "~${formatTokenCount(savedTokens)} tokens",
                    cost = "~${formatCost(savedCost)}",
                    note = "~$savingsPercent% reduction",
                    tone = AiTheme.colors.info,
                    modifier = Modifier.weight(1f),
                )
            }
            Text(
                text = "Codexa's pre-indexed code intelligence (symbols, chunks, structure, call graphs) means AI models receive " +
                    "precisely the context they need — not entire files. Tools like get_file_structure (~95% savings), " +
                    "get_chunk (~90% savings), and search_symbols (avoids file reads entirely) dramatically reduce token usage.",
                color = AiTheme.colors.textSecondary,
                style = AiTheme.type.caption,
            )
        }
    }
}

/**
 * Draws one tinted, rounded tile with the heading, token count, cost and note stacked. Callers
 * pass already formatted strings and a StatusTone that supplies the colors.
 */
@Composable
private fun SavingsTile(
    heading: String,
    tokens: String,
    cost: String,
    note: String,
    tone: StatusTone,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(AiRadius.sm)
    // Modifier order matters here. Clip comes first so the background fills only the rounded
    // shape. The border is drawn on top with the same shape, and the padding comes last so the
    // text sits inside the border.
    Column(
        modifier = modifier
            .clip(shape)
            .background(tone.bg)
            .border(AiRadius.hairline, tone.border, shape)
            .padding(AiSpacing.md),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.xs),
    ) {
        // The heading and cost take the tone's foreground color, while the tokens and note use
        // neutral text colors.
        Text(text = heading, color = tone.fg, style = AiTheme.type.caption, fontWeight = FontWeight.Medium)
        Text(text = tokens, color = AiTheme.colors.textPrimary, style = AiTheme.type.codeSmall)
        Text(text = cost, color = tone.fg, style = AiTheme.type.numeric)
        Text(text = note, color = AiTheme.colors.textSecondary, style = AiTheme.type.caption)
    }
}

@Composable
fun CostTipsCard(modifier: Modifier = Modifier) {
    // The five tips are fixed text passed as the card's content, and each uses the same info icon.
    PanelCard(modifier = modifier.fillMaxWidth(), title = "Cost Optimization Tips") {
        CostTip(Icons.Default.Info, "Use search_symbols first", "Before calling fetch_file, search for the symbol — avoids loading the entire file.")
        CostTip(Icons.Default.Info, "Fetch chunks, not files", "Use get_chunk to retrieve specific code sections (functions, classes) rather than full files.")
        CostTip(Icons.Default.Info, "Check structure before fetching", "get_file_structure gives function signatures at ~5% of full file tokens.")
        CostTip(Icons.Default.Info, "Use get_project_overview", "One call gives you the entire project layout, tech stack, and architecture.")
        CostTip(Icons.Default.Info, "Project indexing saves ALL tokens", "For large projects, run 'codexa-local index' once — then all tools serve from a local SQLite index instead of re-uploading files to the server.")
    }
}

/**
 * Lays out one tip as a small accent-tinted icon beside a bold title over a secondary caption.
 */
@Composable
fun CostTip(icon: ImageVector, title: String, description: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.md), verticalAlignment = Alignment.Top) {
        // The title doubles as the icon's content description, so accessibility services announce
        // the tip heading.
        Icon(imageVector = icon, contentDescription = title, tint = AiTheme.colors.accent, modifier = Modifier.size(18.dp))
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(text = title, color = AiTheme.colors.textPrimary, style = AiTheme.type.bodyStrong)
            Text(text = description, color = AiTheme.colors.textSecondary, style = AiTheme.type.caption)
        }
    }
}
