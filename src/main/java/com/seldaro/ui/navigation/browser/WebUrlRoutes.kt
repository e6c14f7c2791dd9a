package com.seldaro.ui.navigation.browser

/**
 * Process-wide registry for the app's [WebUrlConfig].
 *
 * [config] is null until [install] is called.
 */
object WebUrlRoutes {

    /** The installed route table, or null while none has been installed. */
    var config: WebUrlConfig? = null
        private set

    /**
     * Register the app's URL configuration.
     */
    fun install(config: WebUrlConfig) {
        this.config = config
    }

    /** Clear the registry. */
    fun reset() {
        config = null
    }
}
