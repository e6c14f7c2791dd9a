/*
 * Lists the three badge styles that SeldaroBadge switches on.
 */
package com.seldaro.ui.component.badge

enum class SeldaroBadgeVariant {
    Count,
    Dot,
    Label,
}
