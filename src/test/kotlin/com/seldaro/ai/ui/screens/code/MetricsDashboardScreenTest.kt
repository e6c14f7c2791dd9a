/*
 * Seeds the three-file project and checks that the metrics dashboard lists it: the per-file
 * section header, the Util.kt row and a Functions label.
 */
package com.seldaro.ai.ui.screens.code

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.ui.screens.MetricsDashboardScreen
import com.seldaro.ai.ui.startAppGraph
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MetricsDashboardScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun showsTheIndexedFilesMetrics() {
        val koin = startAppGraph()
        seedIndex(koin, "met")
        rule.setContent { MetricsDashboardScreen(repository = koin.get<AppDataRepository>()) }
        // The header is awaited first because the two assertions after it do not wait by
        // themselves.
        rule.waitForText("PER-FILE METRICS")
        rule.onNodeWithText("Util.kt").assertIsDisplayed()
        rule.onNodeWithText("Functions").assertIsDisplayed()
    }
}
