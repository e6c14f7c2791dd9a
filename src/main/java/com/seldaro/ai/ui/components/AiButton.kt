package com.seldaro.ai.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Button variant chosen by [AiButton]. */
enum class AiButtonStyle { Primary }

/** A button whose variant is picked by [style]; Primary draws a [PrimaryButton]. */
@Composable
fun AiButton(
    onClick: () -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    style: AiButtonStyle = AiButtonStyle.Primary,
) {
    when (style) {
        AiButtonStyle.Primary -> PrimaryButton(text = label, onClick = onClick, modifier = modifier, enabled = enabled)
    }
}
