/*
 * One wizard choice: its value, label, whether selectable, and why not.
 */
package com.seldaro.ai.viewmodel

data class WizardOption(
    val value: String,
    val label: String,
    val enabled: Boolean,
    val reason: String? = null,
    val experimental: Boolean = false,
    val detail: String? = null,
)
