package com.seldaro.ui.locale

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.core.feature.locale.Localization

/** Reads the current [Localization] from the auth repository. */
class AppLocalization {
    /**
     * Reads the value at call time; later changes are not observed here.
     */
    fun localization(): Localization =
        AuthHandler.shared().repository.localization.value
}
