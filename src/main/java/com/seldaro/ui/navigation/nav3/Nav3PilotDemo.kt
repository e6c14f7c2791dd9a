/*
 * Shows a Compose screen driven by a Navigation 3 back stack: buttons push route objects or pop
 * the top one, and NavDisplay draws the new top entry. Each screen lambda captures that one shared
 * stack.
 */
package com.seldaro.ui.navigation.nav3

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.runtime.rememberNavBackStack
import androidx.navigation3.ui.NavDisplay
import androidx.savedstate.serialization.SavedStateConfiguration

/**
 * Navigation 3.0 pilot demo: a Navigation 3.0 back stack driving a three-screen demo
 * (Home, Detail and Settings).
 */
@Composable
public fun Nav3PilotDemo() {
    // The stack starts with Home alone and is remembered with saved-state support, so its routes
    // can be restored.
    val backStack = rememberNavBackStack(SavedStateConfiguration.DEFAULT, Nav3PilotRoute.Home)

    NavDisplay(
        backStack = backStack,
        modifier = Modifier.fillMaxSize(),
        entryProvider = entryProvider {
            seldaroEntry<Nav3PilotRoute.Home> {
                Column(modifier = Modifier.padding(24.dp)) {
                    Text("Nav 3.0 pilot — Home")
                    // Pushing Detail with id "first" leaves Home underneath for Back to return to.
                    Button(onClick = { backStack.add(Nav3PilotRoute.Detail(id = "first")) }) {
                        Text("Open detail")
                    }
                    Button(onClick = { backStack.add(Nav3PilotRoute.Settings) }) {
                        Text("Settings")
                    }
                }
            }
            // The route instance is handed in, which is how detail.id reaches the text.
            seldaroEntry<Nav3PilotRoute.Detail> { detail ->
                Column(modifier = Modifier.padding(24.dp)) {
                    Text("Detail for id=${detail.id}")
                    // Pops the top route, and does nothing rather than throwing on an empty stack.
                    Button(onClick = { backStack.removeLastOrNull() }) {
                        Text("Back")
                    }
                }
            }
            seldaroEntry<Nav3PilotRoute.Settings> {
                Column(modifier = Modifier.padding(24.dp)) {
                    Text("Settings")
                    // Settings is pushed only from Home, so this pop returns to Home.
                    Button(onClick = { backStack.removeLastOrNull() }) {
                        Text("Back")
                    }
                }
            }
        },
    )
}
