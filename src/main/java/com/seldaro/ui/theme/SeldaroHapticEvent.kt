package com.seldaro.ui.theme

/**
 * Tactile feedback events the system can fire from any interactive component.
 *
 * Apps with custom needs can supply their own [SeldaroHaptics] implementation
 * via [LocalSeldaroHaptics].
 */
public enum class SeldaroHapticEvent {
    /**
     * Lightest tap, used for selection-style changes (toggles, radios, segmented
     * controls).
     */
    Selection,

    /** Standard primary-action tap (button click). */
    Light,

    /** Slightly heavier confirmation for destructive or impactful actions. */
    Medium,

    /** Strongest impact, used for big transitions or successful state commits. */
    Heavy,

    /** Distinct success notification (form submitted, payment complete). */
    Success,

    /** Soft warning (validation issue, missing required field). */
    Warning,

    /** Hard error (rejected action). */
    Error,
}
