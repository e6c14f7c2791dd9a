@file:JvmName("WebRouteTableKt")

package com.seldaro.ui.navigation.browser

/**
 * Build a [WebRouteTable] with the [WebRouteTableBuilder] DSL.
 *
 * @param basePath the app's URL prefix (e.g. `"/app"`); every registered path is joined under it.
 * @param build    registers the destinations.
 */
fun webRouteTable(basePath: String = "/app", build: WebRouteTableBuilder.() -> Unit): WebRouteTable {
    val builder = WebRouteTableBuilder().apply(build)
    return WebRouteTable(
        basePath = "/" + basePath.trim('/'),
        entries = builder.entries.toList(),
        useDeepLinkRegistry = builder.useDeepLinkRegistry,
    )
}
