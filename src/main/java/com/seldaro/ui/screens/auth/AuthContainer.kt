/*
 * Shows the authentication flow as a dialog above the app while the auth view model reports it
 * visible, with its own nested navigation graph inside. The composable remembers the view model
 * and a navigation controller, builds the auth graph from that controller, and registers the
 * controller on the shared navigator so other code can move between auth screens. The dialog size
 * depends on the screen size kept by the shared navigator. The close button, back press and (on
 * wide screens) outside taps all call hideAuthContainer.
 */
package com.seldaro.ui.screens.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.navigation.NavGraph
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController

import com.seldaro.auth.core.viewModel.AuthViewModel
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.component.navigation.AlertTopBar
import com.seldaro.ui.navigation.auth.AuthNavGraph
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem
import com.seldaro.ui.theme.SeldaroTheme

class AuthContainer {

    /**
     * The view model and controller are remembered, so they survive recomposition.
     */
    @Composable
    fun content() {
        val viewModel: AuthViewModel = rememberViewModel { AuthViewModel() }
        val authNavController: NavHostController = rememberNavController()
        // The graph is built against the same controller the NavHost uses below, so its
        // destinations navigate through it.
        val authGraph: NavGraph = AuthNavGraph().navGraph(authNavController)
        // This runs on every composition, so the shared navigator always points at the controller
        // of the current composition.
        AppNavigator.shared().authController = authNavController
        val showAuth by viewModel.isAuthContainerVisible.collectAsState()

        val width = AppNavigator.shared().screenWidth
        val height = AppNavigator.shared().screenHeight
        // The screen width picks the layout. For example, 800.dp counts as compact and gives an
        // 800.dp-wide, full-height sheet, while 1200.dp gives a fixed 420×700 card.
        val isCompact = width <= 1000.dp
        val dialogWidth = if (isCompact) width else 420.dp
        val dialogHeight = if (isCompact) height else 700.dp
        // Compact sheets use square corners because they fill the screen. Wider cards use the
        // glass shape.
        val shape = if (isCompact) RoundedCornerShape(SeldaroDesignSystem.spacing.none) else SeldaroDesignSystem.shapes.glass

        // The comparison with true means a null or false value keeps the dialog out of
        // composition.
        if (showAuth == true) {
            // Outside taps dismiss only the wide card, because a compact sheet leaves no outside
            // area. Turning off the platform default width lets the Surface's own width apply.
            Dialog(
                onDismissRequest = { viewModel.hideAuthContainer() },
                properties = DialogProperties(
                    dismissOnBackPress = true,
                    dismissOnClickOutside = !isCompact,
                    usePlatformDefaultWidth = false
                )
            ) {
                SeldaroTheme {
                    // The surface is clipped to the same shape so its content cannot draw past the
                    // rounded corners.
                    Surface(
                        modifier = Modifier
                            .height(dialogHeight)
                            .width(dialogWidth)
                            .clip(shape),
                        shape = shape,
                        color = MaterialTheme.colorScheme.background,
                        contentColor = MaterialTheme.colorScheme.onBackground,
                        tonalElevation = if (isCompact) SeldaroDesignSystem.spacing.none else SeldaroDesignSystem.spacing.xs,
                        border = null
                    ) {
                        Column(
                            modifier = Modifier.fillMaxSize(),
                            horizontalAlignment = Alignment.End
                        ) {
                            // The top bar has an empty title, and its action hides the container
                            // just as a dismiss request does.
                            AlertTopBar(
                                title = "",
                            ) { viewModel.hideAuthContainer() }

                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .background(
                                        MaterialTheme.colorScheme.background
                                    )
                            ) {
                                // The Scaffold's inner padding goes to the NavHost so auth screens
                                // are not covered by scaffold slots.
                                Scaffold(
                                    containerColor = MaterialTheme.colorScheme.background,
                                    contentColor = MaterialTheme.colorScheme.onBackground
                                ) { innerPadding ->
                                    NavHost(
                                        navController = authNavController,
                                        graph = authGraph,
                                        modifier = Modifier.padding(innerPadding)
                                    )
                                }
                            }
                        }
                    }
                }
            }

        }
    }
}
