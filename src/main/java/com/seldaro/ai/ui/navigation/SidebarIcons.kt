/*
 * Maps each SidebarItem constant to the Material vector icon drawn for it. The lookup switches on
 * the constant itself and never reads the item's icon string, so the two can name different
 * glyphs: OVERVIEW's string is "folder" while its vector is FolderOpen. Icons.Default is the same
 * set as Icons.Filled. The Icons.AutoMirrored.Filled variants are used for glyphs that have a
 * reading direction, and Compose flips those horizontally under a right-to-left layout direction.
 */
package com.seldaro.ai.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.FormatAlignLeft
import androidx.compose.material.icons.automirrored.filled.FormatListBulleted
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.DeviceHub
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Hub
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.ManageAccounts
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.ModelTraining
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Store
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The when has one branch for each of the 36 constants and no else, so it is exhaustive. Adding a
 * SidebarItem constant stops this from compiling until a branch is added here, which guarantees
 * every item has a vector. Renaming or removing a constant breaks its branch the same way. Each
 * constant matches exactly one branch, so the order of the branches never changes the result.
 */
fun SidebarItem.iconVector(): ImageVector = when (this) {
    SidebarItem.DASHBOARD -> Icons.Default.Dashboard
    SidebarItem.OVERVIEW -> Icons.Default.FolderOpen
    SidebarItem.SEARCH -> Icons.Default.Search
    // List, alignment, chat and book glyphs come from the AutoMirrored set because their shapes
    // point in a reading direction.
    SidebarItem.SYMBOLS -> Icons.AutoMirrored.Filled.FormatListBulleted
    SidebarItem.CHUNKS -> Icons.AutoMirrored.Filled.FormatAlignLeft
    SidebarItem.ARCHITECTURE -> Icons.Default.AccountTree
    SidebarItem.CODE_BROWSER -> Icons.Default.Code
    SidebarItem.DEPENDENCIES -> Icons.Default.DeviceHub
    SidebarItem.METRICS -> Icons.Default.Assessment
    SidebarItem.GIT_HISTORY -> Icons.Default.History
    SidebarItem.TEAM_KNOWLEDGE -> Icons.Default.Hub
    SidebarItem.MCP_CONTROL -> Icons.Default.Cloud
    SidebarItem.MCP_RESOURCES -> Icons.Default.Inventory2
    SidebarItem.MCP_TOOLS -> Icons.Default.Build
    SidebarItem.MCP_PROMPTS -> Icons.Default.Psychology
    SidebarItem.CONTEXT_INSPECTOR -> Icons.Default.Visibility
    SidebarItem.EDITOR -> Icons.Default.Edit
    SidebarItem.AGENT -> Icons.AutoMirrored.Filled.Chat
    SidebarItem.AGENT_SESSION -> Icons.Default.AutoAwesome
    // AGENT_RUNS carries the same "history" icon string as GIT_HISTORY, yet here it is drawn as
    // Timeline, so the two items still get different vectors.
    SidebarItem.AGENT_RUNS -> Icons.Default.Timeline
    SidebarItem.MARKETPLACE -> Icons.Default.Storefront
    SidebarItem.STORE_AGENT -> Icons.Default.Store
    SidebarItem.PREVIEW -> Icons.Default.Public
    // CODE_HOME and CODE_BROWSER both resolve to the Code vector, so these two items share one
    // glyph.
    SidebarItem.CODE_HOME -> Icons.Default.Code
    SidebarItem.MODELS -> Icons.Default.Memory
    SidebarItem.TRAINING -> Icons.Default.ModelTraining
    SidebarItem.DATABASE -> Icons.Default.Storage
    SidebarItem.PERFORMANCE -> Icons.Default.Speed
    SidebarItem.COST -> Icons.Default.AttachMoney
    SidebarItem.LOGS -> Icons.Default.Terminal
    SidebarItem.GATEWAY_CATALOG -> Icons.Default.Tune
    SidebarItem.ONBOARDING -> Icons.AutoMirrored.Filled.MenuBook
    SidebarItem.INTEGRATIONS -> Icons.Default.Extension
    SidebarItem.PROFILE -> Icons.Default.AccountCircle
    SidebarItem.ACCOUNT -> Icons.Default.ManageAccounts
    SidebarItem.SETTINGS -> Icons.Default.Settings
}
