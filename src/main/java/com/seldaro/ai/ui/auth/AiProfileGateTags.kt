package com.seldaro.ai.ui.auth

/**
 * Stable [androidx.compose.ui.Modifier.testTag] identities for the
 * "name your account" profile gate.
 */
object AiProfileGateTags {
    /**
     * The "ai.profilegate" prefix keeps these tags distinct from the sign-in screen's tags.
     */
    const val NAME_FIELD = "ai.profilegate.name.field"
    const val NAME_SUBMIT = "ai.profilegate.name.submit"
}
