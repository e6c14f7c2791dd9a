/*
 * Groups an API path and four app theme operation names as compile-time constants.
 */
package com.seldaro.core.feature.appTheme.event

/**
 * The private constructor blocks instances, so the values are read through the companion.
 */
class AppThemeEvent private constructor() {
    companion object {
        const val api = "/api/appTheme/"
        const val create = "CREATE_APP_THEME"
        const val update = "UPDATE_APP_THEME"
        const val delete = "DELETE_APP_THEME"
        const val retrieve = "RETRIEVE_APP_THEME"
    }
}
