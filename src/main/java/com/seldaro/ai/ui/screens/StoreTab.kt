package com.seldaro.ai.ui.screens

/** The five tabs of the store screen, each with its display label. */
private enum class StoreTab(val label: String) {
    /**
     * Labels are stored separately, so renaming a constant keeps its displayed text.
     */
    Overview("Overview"),
    Approvals("Approvals"),
    Activity("Activity"),
    Policy("Policy"),
    Triggers("Triggers"),
}
