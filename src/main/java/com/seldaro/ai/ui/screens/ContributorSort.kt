/*
 * Two contributor sort orders, each carrying a display label string.
 */
package com.seldaro.ai.ui.screens

private enum class ContributorSort(val label: String) {
    CommitsDesc("Most commits"),
    RecentActivity("Recent activity"),
}
