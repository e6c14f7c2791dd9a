package com.seldaro.ui.navigation.browser

import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.toRoute
import com.seldaro.core.navigation.DeepLinkPattern

/**
 * DSL receiver for [webRouteTable]: a typed `screen<T>(template, toParams, fromParams)` overload
 * for parameterized destinations, a `screen<T>(path, route)` overload for `data object`s, a
 * string-route overload, and a `deepLinks()` opt-in to the centralized
 * [DeepLinkRegistry][com.seldaro.core.navigation.DeepLinkRegistry].
 */
class WebRouteTableBuilder internal constructor() {

    @PublishedApi
    internal val entries = mutableListOf<WebRouteTable.Entry>()

    @PublishedApi
    internal var useDeepLinkRegistry = false

    /** Map a string `Screen` route (e.g. `Screen.Login`) to a fixed URL [path]. */
    fun screen(path: String, route: String) {
        val template = normalize(path)
        entries += WebRouteTable.Entry(
            template = template,
            matches = { entry -> entry.destination.route == route },
            relativePathFor = { template },
            targetFor = { WebNavTarget.StringRoute(route) },
        )
    }

    /**
     * Map a **`data object`** route [T] (e.g. `Route.Home`) to a fixed URL [path].
     */
    inline fun <reified T : Any> screen(path: String, route: T) {
        val template = normalize(path)
        entries += WebRouteTable.Entry(
            template = template,
            matches = { entry -> entry.destination.hasRoute(T::class) },
            relativePathFor = { template },
            targetFor = { WebNavTarget.TypedRoute(route) },
        )
    }

    /**
     * Map a **parameterized** `@Serializable` route [T]. [template] is a URL template with named
     * placeholder segments, matched and rendered through [DeepLinkPattern].
     *
     * - [toParams] extracts the placeholder values (keyed by name) from an instance of [T],
     *   returning null when it cannot render this instance as a URL.
     * - [fromParams] builds [T] from those values, returning null if they are invalid.
     */
    inline fun <reified T : Any> screen(
        template: String,
        noinline toParams: (T) -> Map<String, String>?,
        noinline fromParams: (Map<String, String>) -> T?,
    ) {
        val normalized = normalize(template)
        entries += WebRouteTable.Entry(
            template = normalized,
            matches = { entry -> entry.destination.hasRoute(T::class) },
            relativePathFor = { entry ->
                toParams(entry.toRoute<T>())?.let { params -> DeepLinkPattern.buildPath(normalized, params) }
            },
            targetFor = { params -> fromParams(params)?.let { WebNavTarget.TypedRoute(it) } },
        )
    }

    /**
     * Opt in to also resolving unregistered URLs through the [DeepLinkRegistry][com.seldaro.core.navigation.DeepLinkRegistry],
     * for centrally-defined routes.
     */
    fun deepLinks() {
        useDeepLinkRegistry = true
    }

    @PublishedApi
    internal fun normalize(path: String): String = "/" + path.trim().trim('/')
}
