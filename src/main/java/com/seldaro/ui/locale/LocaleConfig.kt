package com.seldaro.ui.locale

/** App-level locale configuration: default language, supported languages and RTL toggle. */
class LocaleConfig {
    /** Language code used by default. */
    var defaultLanguage: String = "en"

    /** Whether right-to-left layout is enabled. */
    var enableRTL: Boolean = false

    /** Languages the app supports. */
    var supportedLanguages: List<String> = listOf("en")
}
