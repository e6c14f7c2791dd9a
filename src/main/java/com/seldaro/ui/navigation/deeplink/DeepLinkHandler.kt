package com.seldaro.ui.navigation.deeplink

import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.navigation.DeepLinkRegistry
import com.seldaro.core.navigation.NavOptions
import com.seldaro.core.navigation.TypeSafeRoute
import com.seldaro.ui.navigation.navigator.AppNavigator
import org.koin.mp.KoinPlatform

/**
 * `DeepLinkHandler` bridges external links into in-app navigation:
 *
 * 1. [DeepLinkRegistry.parse] turns a URI / browser path into a [TypeSafeRoute].
 * 2. The route is handed to [AppNavigator.navigate] with [NavOptions.Default].
 */
class DeepLinkHandler {

    companion object {
        /**
         * Resolves from Koin's root scope, so a DeepLinkHandler definition must be registered
         * there before this is called.
         */
        fun shared(): DeepLinkHandler =
            KoinPlatform.getKoin().scopeRegistry.rootScope.get(DeepLinkHandler::class, null, null)
    }

    /**
     * Resolve an external URI / browser path to a [TypeSafeRoute] and navigate
     * to it. Returns `false` for an empty URI or when no registered pattern
     * matches; otherwise returns the navigator's result.
     *
     * Callers should pass a full path string (`"/product/abc123"`,
     * `"/orders/42"`) and let the registry resolve the typed route.
     */
    fun handleUri(uri: String): Boolean {
        if (uri.isEmpty()) return false
        // A null parse means no pattern matched. The warning is logged and false is returned so
        // that legacy callers can fall back.
        val route = DeepLinkRegistry.parse(uri) ?: run {
            SeldaroLogger.w("DeepLinkHandler", "No pattern registered for uri '$uri'")
            return false
        }
        SeldaroLogger.d("DeepLinkHandler", "Routing '$uri' to ${route::class.simpleName}")
        return AppNavigator.shared().navigate(route, NavOptions.Default)
    }

    /**
     * Legacy entry point. Builds `/page/id` and defers to [handleUri].
     * New code should pass the full URI directly.
     *
     * @param page  first path segment of the synthesised URI
     * @param param key/value pair where the value is the entity id
     */
    @Deprecated(
        message = "Use handleUri(uri) with a full path string like '/product/abc' \u2014 the DeepLinkRegistry resolves it to a TypeSafeRoute via registered patterns.",
        replaceWith = ReplaceWith("handleUri(\"/\$page/\${param.second}\")"),
    )
    fun handleDeepLink(page: String, param: Pair<String, Any>) {
        SeldaroLogger.d("DeepLinkHandler", "handleDeepLink page=$page param=$param")
        // Returning early avoids building a "//..." URI from an empty page.
        if (page.isEmpty()) return

        // Try the registry first with a synthesised URI shape.
        val uri = "/$page/${param.second}"
        // handleUri also returns false when the navigator rejects the route, so the string-keyed
        // fallback runs then too.
        if (handleUri(uri)) return

        // Fall back to legacy string-keyed navigation.
        AppNavigator.shared().navigate(page)
    }
}
