package com.seldaro.ui.component.card

/**
 * Card surface variants.
 */
enum class SeldaroCardVariant {
    /**
     * Reordering these entries changes their ordinal values and compareTo results.
     */
    Elevated,

    Outlined,

    Filled,

    Glass,
}
