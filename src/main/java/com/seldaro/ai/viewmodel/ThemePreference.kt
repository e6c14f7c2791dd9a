package com.seldaro.ai.viewmodel

/** User-selectable colour scheme. */
enum class ThemePreference {
    /** Follow the platform's system setting (dark or light). */
    SYSTEM,

    /** Always use the light theme. */
    LIGHT,

    /** Always use the dark theme. */
    DARK,
}
