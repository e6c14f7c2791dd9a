package com.seldaro.ai.ui.auth

/**
 * Result of the profile gate: the profile name and whether the gate applies.
 */
data class ProfileGateCheck(val name: String, val gated: Boolean)
