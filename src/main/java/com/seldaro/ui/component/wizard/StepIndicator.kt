/*
 * Draws wizard progress as an optional "Step n of total: title" caption above a row of equal-width
 * bars, one per step. Bars up to and including the current step take the primary color and later
 * bars a muted container color. Each bar animates its color when currentStep changes.
 */
package com.seldaro.ui.component.wizard

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip

import com.seldaro.ui.navigation.adaptive.adaptiveHorizontalPadding
import com.seldaro.ui.theme.SeldaroDesignSystem

@Composable
fun StepIndicator(
    currentStep: Int,
    totalSteps: Int,
    stepLabels: List<String> = emptyList(),
) {
    // The padding is resolved once per composition and applied to the whole column, so the caption
    // and the bars share the same side margins.
    val paddingH = adaptiveHorizontalPadding()

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = paddingH, vertical = SeldaroDesignSystem.spacing.sm),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        if (stepLabels.isNotEmpty()) {
            // currentStep is zero-based, and a missing label gives an empty title rather than
            // throwing: currentStep 3 with three labels shows "Step 4 of N: ".
            val currentTitle = stepLabels.getOrNull(currentStep) ?: ""
            Text(
                text = "Step ${currentStep + 1} of $totalSteps: $currentTitle",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(bottom = SeldaroDesignSystem.spacing.sm)
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.xs),
            verticalAlignment = Alignment.Top
        ) {
            for (index in 0 until totalSteps) {
                // Using <= fills finished steps and the current one: with currentStep 1 of 4, bars
                // 0 and 1 are primary and bars 2 and 3 are muted.
                val isActive = index <= currentStep
                val color by animateColorAsState(
                    targetValue = if (isActive) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceContainerHighest,
                )

                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(SeldaroDesignSystem.spacing.xs)
                        .clip(SeldaroDesignSystem.shapes.extraSmall)
                        .background(color)
                )
            }
        }
    }
}
