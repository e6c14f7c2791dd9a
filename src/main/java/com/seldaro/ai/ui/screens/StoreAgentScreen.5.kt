package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import com.seldaro.ai.commerce.CommerceAgentService
import com.seldaro.ai.commerce.ForwardWhatIfResult
import com.seldaro.ai.commerce.ProvisionResult
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.theme.AiSpacing
import kotlinx.coroutines.launch

// The preview step: runs the forward what-if request and shows its result before the user continues.
@Composable
private fun PreviewStep(
    service: CommerceAgentService,
    result: ProvisionResult?,
    onContinue: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val preview: MutableState<ForwardWhatIfResult?> = remember { mutableStateOf(null) }
    val previewError = remember { mutableStateOf<String?>(null) }
    val previewLoading = remember { mutableStateOf(false) }
    val previewRan = remember { mutableStateOf(false) }

    // Keyed on Unit, so the preview runs once each time this step enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) {
        previewLoading.value = true
        service.previewForwardWhatIf()
            .onSuccess { previewResult ->
                preview.value = previewResult
                previewError.value = null
            }
            .onFailure { failure ->
                preview.value = null
                // Falls back to fixed text when the failure carries no message, so an error is
                // still recorded.
                previewError.value = failure.message ?: "Could not build the preview"
            }
        previewLoading.value = false
        // Set only after the call finishes, so "ran" distinguishes a finished call from one not
        // yet started.
        previewRan.value = true
    }

    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.lg)) {
        if (result != null) OneTimeKeyCard(result)

        PanelCard(padding = PaddingValues(AiSpacing.lg)) {
            // Branch order matters: loading wins over a stale error or preview, so a retry shows
            // the loading block.
            when {
                previewLoading.value -> LoadingBlock(label = "Building the forward what-if preview…")

                previewError.value != null -> Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
                    ErrorBlock()
                    PrimaryButton(
                        text = "Retry preview",
                        onClick = {
                            scope.launch {
                                // The old error stays set until the retry finishes; the loading
                                // branch hides it meanwhile.
                                previewLoading.value = true
                                service.previewForwardWhatIf()
                                    .onSuccess { previewResult ->
                                        preview.value = previewResult
                                        previewError.value = null
                                    }
                                    .onFailure { failure ->
                                        preview.value = null
                                        previewError.value = failure.message ?: "Could not build the preview"
                                    }
                                previewLoading.value = false
                                previewRan.value = true
                            }
                        },
                        variant = ButtonVariant.Secondary,
                    )
                }

                preview.value != null -> Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
                    PreviewParamsCard(preview.value!!.params, clearCacheEnforced = true)
                    PreviewDiffCard(preview.value)
                }

                // Reached when the call finished but left both preview and error null.
                previewRan.value -> InlineNotice(
                    title = "No preview available",
                    "Could not load a preview right now. You can retry the preview, or continue to box setup.",
                    tone = NoticeTone.Neutral,
                )

                else -> LoadingBlock(label = "Preparing the preview…")
            }
        }

        // Continue is blocked only while loading; it stays enabled after an error or with no
        // preview.
        PrimaryButton(
            text = "Looks good — continue",
            onClick = onContinue,
            enabled = !previewLoading.value,
        )
    }
}
