/*
 * Renders a multi-step wizard as a column of top bar, step indicator, optional loader, error
 * messages, the animated body of the current step and a bottom action row. A saved step index
 * drives all of it: back, next, skip and in-step jumps each change that index. Next first runs the
 * step's validate() and copies any failures into a shared error list shown above the body. Each
 * step's content gets a WizardStepScope that can jump to another index or switch whether Next does
 * anything.
 */
package com.seldaro.ui.component.wizard

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.seldaro.core.app.AppViewModel
import com.seldaro.ui.component.ErrorSuggestion
import com.seldaro.ui.component.button.SeldaroButton
import com.seldaro.ui.component.feedback.SeldaroLoader
import com.seldaro.ui.component.navigation.SeldaroTopBar
import com.seldaro.ui.navigation.adaptive.adaptiveHorizontalPadding
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Orchestrator for a multi-step wizard. Owns step index, error
 * state, and validation-enable flag.
 *
 * Navigation policy:
 *  - Back from step 0 fires [onCancel] (default = AppNavigator pop).
 *  - Next on a valid step increments; on the last step calls [onComplete].
 *  - Next on an INVALID step populates the error slot and stays put.
 *  - [WizardStep.isOptional] surfaces a "Skip" button to the left of Next.
 */
@Composable
@Suppress("LongMethod", "CyclomaticComplexMethod")
public fun WizardScaffold(
    title: String,
    steps: List<WizardStep>,
    onComplete: () -> Unit,
    onCancel: () -> Unit = { AppNavigator.shared().navigateBackSafe() },
    viewModel: AppViewModel? = null,
    initialStep: Int = 0,
) {
    // Persist the index across config change (rotation). Without this,
    // rotating mid-wizard would reset the current step.
    val currentIndex = rememberSaveable { mutableStateOf(initialStep) }
    // Unlike the index, this list is held with plain remember, so messages are lost on rotation
    // while the step is kept.
    val errors = remember { mutableStateListOf<String>() }
    // Shared by all steps and set only through a step's onSetButtonEnabled; nothing here resets it
    // when the index changes.
    val validationEnabled = remember { mutableStateOf(true) }
    val padding = adaptiveHorizontalPadding()
    val stepTitles = steps.map { it.title }
    // An index outside the list returns before any UI is drawn, so an empty steps list or, say,
    // initialStep 5 with three steps composes nothing.
    val currentStep = steps.getOrNull(currentIndex.value) ?: return

    val onBack: () -> Unit = {
        if (currentIndex.value == 0) {
            onCancel()
        } else {
            errors.clear()
            currentIndex.value -= 1
        }
    }

    val onNext: () -> Unit = validate@{
        // While a step has disabled the button, a tap does nothing: no validation and no error
        // change.
        if (!validationEnabled.value) return@validate
        val holder = currentStep.validate()
        if (holder.isValid) {
            errors.clear()
            // With three steps, Next at index 1 moves to 2, and at index 2 calls onComplete
            // instead, so the index never passes the last step.
            if (currentIndex.value < steps.size - 1) {
                currentIndex.value += 1
            } else {
                onComplete()
            }
        } else {
            // Errors are replaced rather than appended, so repeated taps on an invalid step don't
            // pile up duplicate messages.
            errors.clear()
            errors.addAll(holder.errors)
        }
    }

    // Skip bypasses both the enable flag and validate(), but otherwise advances or completes the
    // same way Next does.
    val onSkip: () -> Unit = {
        errors.clear()
        if (currentIndex.value < steps.size - 1) {
            currentIndex.value += 1
        } else {
            onComplete()
        }
    }

    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(color = MaterialTheme.colorScheme.surface)
                .padding(bottom = SeldaroDesignSystem.spacing.sm),
    ) {
        SeldaroTopBar(title = title, onBack = onBack)
        StepIndicator(currentIndex.value, steps.size, stepTitles)

        if (viewModel != null) SeldaroLoader(viewModel)

        if (errors.isNotEmpty()) {
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(
                            horizontal = padding,
                            vertical = SeldaroDesignSystem.spacing.xs,
                        ),
            ) {
                errors.forEach { message -> ErrorSuggestion(message) }
            }
        }

        // Content is keyed by the index, and the lambda reads targetIndex so the outgoing and
        // incoming steps each render their own content during the transition.
        AnimatedContent(
            targetState = currentIndex.value,
            modifier = Modifier.weight(1f),
        ) { targetIndex ->
            val step = steps.getOrNull(targetIndex) ?: return@AnimatedContent
            val scope =
                WizardStepScope(
                    currentStepIndex = targetIndex,
                    totalSteps = steps.size,
                    onNavigateToStep = { index ->
                        errors.clear()
                        currentIndex.value = index
                    },
                    onSetButtonEnabled = { enabled ->
                        validationEnabled.value = enabled
                    },
                )
            step.content(scope)
        }

        // Bottom action row: dual-button only when the STEP permits skipping;
        // single Next button otherwise. We don't render a primary CTA when
        // the wizard is empty — defensive against `steps.size == 0`.
        if (currentStep.isOptional) {
            // Two equal-weight boxes split the row in half, with Skip on the left and Next on the
            // right.
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = SeldaroDesignSystem.spacing.sm),
                horizontalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    SeldaroButton(
                        text = currentStep.skipLabel,
                        onClick = onSkip,
                    )
                }
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    SeldaroButton(
                        text = currentStep.buttonLabel,
                        onClick = onNext,
                    )
                }
            }
        } else {
            // Non-optional steps get only the Next button, labelled by the step's buttonLabel.
            SeldaroButton(
                text = currentStep.buttonLabel,
                onClick = onNext,
            )
        }
    }
}
