/*
 * Renders the method step of the training wizard as one column: objective radios, an
 * experimental-methods checkbox, adapter radios, a memory note and field issues. Each choice is
 * read from state.draft through SpecLenses and written back only by dispatching a WizardAction to
 * the view model, so the composable keeps no state of its own. Base facts are computed on each
 * composition and feed both the adapter list and the fit estimate.
 */
package com.seldaro.ai.ui.screens.training.wizard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import com.seldaro.ai.training.ArchHints
import com.seldaro.ai.training.spec.SpecLenses
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.screens.training.Caption
import com.seldaro.ai.ui.screens.training.FieldIssues
import com.seldaro.ai.ui.screens.training.OptionCheck
import com.seldaro.ai.ui.screens.training.OptionRadio
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.viewmodel.BaseFacts
import com.seldaro.ai.viewmodel.TrainingWizardViewModel
import com.seldaro.ai.viewmodel.WizardAction
import com.seldaro.ai.viewmodel.WizardOption
import com.seldaro.ai.viewmodel.WizardOptions
import com.seldaro.ai.viewmodel.WizardUiState

/**
 * Method step: picks the training objective and the adapter. The memory estimate uses the
 * base's [BaseFacts] when the base is known and says so plainly when it is not.
 */
@Composable
fun StepMethod(state: WizardUiState, vm: TrainingWizardViewModel) {
    val draft = state.draft
    val report = state.report
    // When the models value is absent, orEmpty passes an empty list, so the lookup still runs.
    val facts = BaseFacts.of(draft, state.models.valueOrNull.orEmpty())

    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
        SectionLabel("Objective")
        val currentObjective = draft.get(SpecLenses.OBJECTIVE)
        // A radio shows as selected only when its value equals the objective currently in the
        // draft.
        for (option in WizardOptions.objectives(draft, report)) {
            OptionRadio(
                option = option,
                selected = option.value == currentObjective,
                group = "objective",
                onSelect = { vm.dispatch(WizardAction.SetObjective(option.value)) },
            )
        }
        // Comparing with true leaves the box unchecked when the draft value is null as well as
        // false.
        OptionCheck(
            option = WizardOption(
                "allow_experimental",
                "Allow experimental methods",
                true,
                detail = "ORPO, and DPO / ORPO on MLX, are experimental: they run, but are not held to the same guarantees",
            ),
            checked = draft.get(SpecLenses.ALLOW_EXPERIMENTAL) == true,
            group = "method",
            onToggle = { vm.dispatch(WizardAction.SetAllowExperimental(it)) },
        )

        SectionLabel("Adapter")
        val currentAdapter = draft.get(SpecLenses.ADAPTER)
        // Without facts the parameter count goes in as null and a default ArchHints() stands in
        // for the architecture.
        val adapters = WizardOptions.adapters(draft, report, facts?.paramCount, facts?.arch ?: ArchHints())
        for (option in adapters) {
            OptionRadio(
                option = option,
                selected = option.value == currentAdapter,
                group = "adapter",
                onSelect = { vm.dispatch(WizardAction.SetAdapter(option.value)) },
            )
        }

        // There are three outcomes: no facts shows the caption, facts with no adapter chosen shows
        // nothing, and facts plus an adapter shows the fit pill. Here facts is smart-cast to
        // non-null.
        if (facts == null) {
            Caption("Memory estimates appear for catalogue and registry bases; an unlisted " +
                "base is measured after the first steps.")
        } else if (currentAdapter != null) {
            FitPill(WizardOptions.fitFor(draft, report, facts.paramCount, facts.arch))
        }

        // Issues are passed with the "/method" key last, so they render below every control in the
        // step.
        FieldIssues("/method", state.issues)
    }
}
