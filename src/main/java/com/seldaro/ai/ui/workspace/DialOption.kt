/*
 * Holds one dial-code choice with its country code and display label.
 */
package com.seldaro.ai.ui.workspace

internal data class DialOption(val code: String, val countryCode: String, val label: String)
