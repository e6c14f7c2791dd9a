/*
 * Returns the template string fixed at construction for any entry, which is never read.
 */
package com.seldaro.ai.ui.navigation

import androidx.navigation.NavBackStackEntry

class PathTemplate101(private val template: String) : (NavBackStackEntry) -> String {
    override fun invoke(entry: NavBackStackEntry): String = template
}
