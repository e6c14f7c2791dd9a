package com.seldaro.ui.navigation.browser

/**
 * URL configuration for one app. Build its table with [webRouteTable] and hand it to
 * [WebUrlRoutes.install].
 *
 * @property table        the route table mapping destinations to URL templates.
 */
data class WebUrlConfig(val table: WebRouteTable)
