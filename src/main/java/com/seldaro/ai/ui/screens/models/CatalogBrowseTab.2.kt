package com.seldaro.ai.ui.screens.models

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.ModelCatalogViewModel

/**
 * The "url" id is checked first, so that tab always gets its own subtitle whatever its managed
 * flag; every other tab is split only by managed.
 */
private fun subtitleFor(tab: ModelCatalogViewModel.CatalogTab): String = when (tab.id) {
    "url" -> "Install a GGUF file from a URL you supply. Not reviewed by Seldaro."
    else -> if (tab.managed)
        "Your ${tab.displayName} library. ${tab.displayName} downloads and stores these models; " +
            "they are not reviewed by Seldaro."
    else
        "Community models from ${tab.displayName}. Not reviewed by Seldaro."
}

// ── Search row ───────────────────────────────────────────────────────────────

@Composable
private fun SearchRow(
    tab: ModelCatalogViewModel.CatalogTab,
    query: String,
    searching: Boolean,
    onQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
) {
    // The "url" tab reuses this row: only the placeholder, which shows a URL followed by a sha256,
    // and the button label change.
    val isUrl = tab.id == "url"
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the field whatever width the button leaves.
        OutlinedTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier
                .weight(1f)
                .semantics {
                    contentDescription = "${tab.displayName} model search"
                },
            placeholder = {
                Text(
                    text = if (isUrl) "https://host/path/model.gguf  <sha256>"
                           else "Search ${tab.displayName}…",
                    style = AiTheme.type.body,
                    color = AiTheme.colors.textTertiary,
                )
            },
            singleLine = true,
            shape = RoundedCornerShape(AiRadius.md),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { onSearch() }),
            textStyle = AiTheme.type.body,
        )
        // Disabled while searching so the button cannot start a second search; the keyboard Search
        // action is not gated this way.
        PrimaryButton(
            text = if (isUrl) "Check URL" else "Search",
            onClick = onSearch,
            enabled = !searching,
            loading = searching,
        )
    }
}
