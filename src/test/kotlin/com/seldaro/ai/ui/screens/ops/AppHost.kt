package com.seldaro.ai.ui.screens.ops

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import org.robolectric.RuntimeEnvironment

/** Sets [content] with the Android context the activity's ComposeView provides in the app. */
fun ComposeContentTestRule.setAppContent(content: @Composable () -> Unit) = setContent {
    CompositionLocalProvider(LocalContext provides RuntimeEnvironment.getApplication(), content = content)
}
