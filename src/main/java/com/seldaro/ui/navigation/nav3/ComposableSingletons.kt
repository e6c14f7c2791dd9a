/*
 * Stores fixed composable lambdas that render button labels for the Nav3 pilot demo; each draws
 * one Text with a RowScope receiver, so it fits row-scoped content slots.
 */
package com.seldaro.ui.navigation.nav3

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Button contents used by the Nav3 pilot demo. */
internal object ComposableSingletons {
    val openDetailLabel: @Composable RowScope.() -> Unit = {
        Text("Open Detail")
    }

    val openSettingsLabel: @Composable RowScope.() -> Unit = {
        Text("Open Settings")
    }

    val detailBackLabel: @Composable RowScope.() -> Unit = {
        Text("Back")
    }

    /**
     * Same text as detailBackLabel, but kept as its own value for the settings screen.
     */
    val settingsBackLabel: @Composable RowScope.() -> Unit = {
        Text("Back")
    }
}
