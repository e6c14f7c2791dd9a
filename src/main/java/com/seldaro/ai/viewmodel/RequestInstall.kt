package com.seldaro.ai.viewmodel

import com.seldaro.ai.ai.ModelLicense
import com.seldaro.ai.ai.catalog.ModelSource
import com.seldaro.ai.ai.catalog.PinCrossCheck
import com.seldaro.ai.ai.catalog.ResolvedDownload
import com.seldaro.ai.viewmodel.ModelCatalogViewModel.LicenseGate
import com.seldaro.ai.viewmodel.ModelCatalogViewModel.SelectionState

/** Run the honesty gates, then start the install. */
private suspend fun ModelCatalogViewModel.requestInstallFlow(
    source: ModelSource,
    candidate: ResolvedDownload,
    state: SelectionState.Choices,
) {
    // Honesty gate #1: a pin cross-check disagreement is a stop, not a warning.
    if (source.crossCheckPin(candidate) == PinCrossCheck.DISAGREE) {
        // The message names the file path, or the model id when the path is blank.
        _selection.value = SelectionState.Rejected(
            state.entry,
            "Refusing ${candidate.filePath.ifBlank { candidate.modelId }}: the origin " +
                "publishes two different SHA-256 values for it.",
        )
        return
    }

    // Honesty gate #2: license wall, unless the license was already accepted.
    val manifest = state.result.license
    if (manifest.requiresAcceptance && !licenses.isAccepted(candidate.modelId, manifest)) {
        // Only an UNKNOWN manifest gets reviewedText set to false.
        _licenseGate.value = LicenseGate(
            entry = state.entry,
            candidate = candidate,
            manifest = manifest,
            reviewedText = manifest != ModelLicense.UNKNOWN,
        )
        return
    }

    startInstall(state.entry, candidate, acceptedLicenseSpdx = null)
}
