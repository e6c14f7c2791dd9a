package com.seldaro.ui.component.profilegate

import androidx.compose.runtime.Composable

/** Shared composable lambdas used by the profile gate. */
internal object ComposableSingletonsProfileGate {
    /**
     * Stored once in this object, so every use shares one lambda instance.
     */
    val defaultLoading: @Composable () -> Unit = {
        DefaultGateLoading()
    }

    /**
     * Arguments pass positionally, so their order must match SeldaroBasicInfoForm's parameters.
     */
    val defaultBasicInfoForm:
        @Composable (BasicInfoFieldSpec, BasicInfoPrefill, Boolean, String?, (BasicInfoInput) -> Unit) -> Unit =
        { spec, prefill, submitting, error, onSubmit ->
            SeldaroBasicInfoForm(
                spec,
                prefill,
                submitting,
                error,
                onSubmit,
            )
        }
}
