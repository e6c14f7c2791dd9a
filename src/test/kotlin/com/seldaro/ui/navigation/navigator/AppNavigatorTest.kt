package com.seldaro.ui.navigation.navigator

import com.seldaro.core.navigation.AppCommonRoute
import com.seldaro.core.navigation.NavOptions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class AppNavigatorTest {
    private val navigator = AppNavigator()

    @After
    fun tearDown() {
        navigator.dispose()
    }

    @Test
    fun navigateWithoutAControllerLeavesTheBackStackAlone() {
        assertFalse(navigator.navigate(AppCommonRoute.About, NavOptions.Default))
        assertEquals(emptyList<Any>(), navigator.backStack.value)
        assertNull(navigator.current.value)
    }
}
