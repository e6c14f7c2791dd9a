package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.spec.IssueSeverity
import com.seldaro.ai.training.spec.SpecIssue

/**
 * Centralized issue scoping: which spec issues belong to a step or to a
 * pointer, and the worst severity a step carries.
 */
object WizardIssues {

    /**
     * Each issue is assigned to the step that WizardStep.owning returns for its path.
     */
    fun forStep(step: WizardStep, issues: List<SpecIssue>): List<SpecIssue> =
        issues.filter { WizardStep.owning(it.path) == step }

    /** Issues at the pointer itself or anywhere beneath it. */
    fun at(pointer: String, issues: List<SpecIssue>): List<SpecIssue> =
        issues.filter { it.path == pointer || it.path.startsWith("$pointer/") }

    /**
     * ERROR outranks WARNING. Any other severity counts as nothing, so the result is null.
     */
    fun worst(step: WizardStep, issues: List<SpecIssue>): IssueSeverity? {
        val scoped = forStep(step, issues)
        return when {
            scoped.any { it.severity == IssueSeverity.ERROR } -> IssueSeverity.ERROR
            scoped.any { it.severity == IssueSeverity.WARNING } -> IssueSeverity.WARNING
            else -> null
        }
    }
}
