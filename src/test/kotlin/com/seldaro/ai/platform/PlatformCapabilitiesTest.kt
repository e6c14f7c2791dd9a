/*
 * Checks that the four platform capability objects report distinct, non-empty ids, and that
 * training availability on Wasm is DesktopOnly.
 */
package com.seldaro.ai.platform

import com.seldaro.ai.training.TrainingTarget
import com.seldaro.ai.ui.screens.training.TrainingAvailability
import org.junit.Assert.assertEquals
import org.junit.Test

class PlatformCapabilitiesTest {

    @Test
    fun eachTargetReportsItsOwnIdAndWasmIsTheOneTrainingShutsOut() {
        val targets = with(PlatformCapabilities) { listOf(Desktop, Wasm, Android, Ios) }
        // Counts the distinct non-empty ids, so any empty or repeated id makes the count smaller
        // than the list size.
        assertEquals(targets.size, targets.map { it.platformId }.filter { it.isNotEmpty() }.toSet().size)
        // Even with one remote target configured, Wasm gets DesktopOnly without the offer to add a
        // target.
        assertEquals(
            TrainingAvailability.DesktopOnly(offerAddTarget = false),
            TrainingAvailability.of(PlatformCapabilities.Wasm, listOf(TrainingTarget("box", "http://127.0.0.1:29280"))),
        )
    }
}
