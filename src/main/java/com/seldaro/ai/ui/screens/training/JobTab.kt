package com.seldaro.ai.ui.screens.training

/**
 * The job detail tabs, in display order.
 */
enum class JobTab(val label: String) {
    /**
     * The entry order is the tab order, so moving an entry moves its tab.
     */
    OVERVIEW("Overview"),
    LOGS("Logs"),
    SAMPLES("Samples"),
    ARTIFACTS("Artifacts"),
    SPEC("Spec"),
}
