/*
 * Draws a bottom navigation bar whose highlighted tab follows the controller's current route, with
 * a locally saved index as fallback. The current route string is matched against each item's
 * route, either a plain string or a typed route object, to find the index to highlight. When
 * nothing matches or no controller is given, the tab last tapped stays highlighted. Tapping a tab
 * records its index and asks the controller to navigate.
 */
package com.seldaro.ui.navigation.tab

import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavController
import androidx.navigation.compose.currentBackStackEntryAsState
import com.seldaro.ui.navigation.base.tab.NavigationItem

@Composable
fun AppBottomTabBar(
    items: List<NavigationItem>,
    controller: NavController?,
) {
    // Survives recomposition and configuration changes; it drives the highlight only when the
    // route gives no index.
    val selectedItem = rememberSaveable { mutableIntStateOf(0) }
    val currentRoute =
        controller
            ?.currentBackStackEntryAsState()
            ?.value
            ?.destination
            ?.route

    // Plain string routes match exactly or by the part after the last dot, so route "com.app.Home"
    // matches item route "Home". A failed match gives -1 from indexOfFirst, which takeIf turns
    // into null.
    val routeDrivenIndex =
        currentRoute?.let { route ->
            items.indexOfFirst { item ->
                when (val destinationRoute = item.route) {
                    is String -> route == destinationRoute || route.substringAfterLast('.') == destinationRoute

                    else -> {
                        // Typed routes: compare the route's class name, ignoring path and query arguments
                        val currentTypeName = route.substringBefore('/').substringBefore('?')
                        val destinationTypeName = destinationRoute::class.simpleName ?: "\u0000"
                        // Matching on a dot prefix lets "com.app.HomeRoute/{id}", cut to
                        // "com.app.HomeRoute", match HomeRoute without "MyHomeRoute" matching too.
                        currentTypeName == destinationTypeName ||
                            currentTypeName.endsWith(".$destinationTypeName")
                    }
                }
            }.takeIf { it >= 0 }
        }

    // The route's index wins over the tapped index, so back navigation still moves the highlight.
    val visualSelectedIndex = routeDrivenIndex ?: selectedItem.intValue

    NavigationBar(
        containerColor =
            MaterialTheme.colorScheme.primary,
    ) {
        // Without a controller, a tap only changes the saved index.
        items.forEachIndexed { index, item ->
            NavigationBarItem(
                selected = index == visualSelectedIndex,
                onClick = {
                    selectedItem.intValue = index
                    controller?.navigate(item.route)
                },
                icon = { Icon(item.icon, item.title) },
                label = {
                    Text(
                        text = item.title,
                        color =
                            if (index == visualSelectedIndex) {
                                MaterialTheme.colorScheme.onPrimary
                            } else {
                                MaterialTheme.colorScheme.onSurfaceVariant
                            },
                    )
                },
                colors =
                    NavigationBarItemDefaults.colors(
                        selectedIconColor = MaterialTheme.colorScheme.surface,
                        indicatorColor = Color.Transparent,
                    ),
            )
        }
    }
}
