/*
 * Tests AppNavigator with the Main dispatcher set to the Swing dispatcher for each test, reset
 * afterwards, and with the navigator disposed after each test. Without a NavHostController,
 * navigate returns false and the back stack and current entry stay empty. With a NavHost of three
 * string routes, where b and c are pushed onto a, popAll must leave the controller with no current
 * destination.
 */
package com.seldaro.ui.navigation.navigator

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.seldaro.core.navigation.AppCommonRoute
import com.seldaro.core.navigation.NavOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test

class AppNavigatorTest {
    @get:Rule
    val rule = createComposeRule()

    private lateinit var navigator: AppNavigator

    @Before
    fun setUp() {
        // Set before AppNavigator is built, so Main is already usable if the navigator uses it
        // from construction on.
        Dispatchers.setMain(Dispatchers.Swing)
        navigator = AppNavigator()
    }

    @After
    fun tearDown() {
        // Disposed while the Swing dispatcher is still installed as Main, before it is reset.
        navigator.dispose()
        Dispatchers.resetMain()
    }

    @Test
    fun navigateWithoutAControllerLeavesTheBackStackAlone() {
        assertFalse(navigator.navigate(AppCommonRoute.About, NavOptions.Default))
        assertEquals(emptyList<Any>(), navigator.backStack.value)
        assertNull(navigator.current.value)
    }

    @Test
    fun popAllPopsEveryEntry() {
        lateinit var nav: NavHostController
        rule.setContent {
            nav = rememberNavController()
            NavHost(nav, startDestination = "a") {
                composable("a") {}
                composable("b") {}
                composable("c") {}
            }
        }
        rule.runOnIdle {
            nav.navigate("b")
            nav.navigate("c")
        }
        // navigationController is set on the class rather than the instance. It is assigned after
        // the pushes, so popAll sees the three-entry stack a, b, c.
        AppNavigator.navigationController = nav

        navigator.popAll()
        // Popping a, b and c empties the stack, so the current destination becomes null; this is
        // polled for up to five seconds.
        rule.waitUntil(5_000) { nav.currentDestination == null }
    }
}
