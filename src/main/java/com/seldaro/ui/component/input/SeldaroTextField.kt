/*
 * Wraps an outlined text field with full width, the medium shape and a screen-reader description.
 * It is controlled: it shows only value, so the caller must keep what onValueChange reports and
 * pass it back.
 */
package com.seldaro.ui.component.input

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Full-width outlined text field with an optional floating [label] and [placeholder]; the
 * [contentDescription] (or the label) is what screen readers announce.
 */
@Composable
fun SeldaroTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    contentDescription: String? = null,
    singleLine: Boolean = true,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
) {
    // The description falls back in order: contentDescription, then label, then placeholder. With
    // all three null, no description is set.
    val description = contentDescription ?: label ?: placeholder
    // A null label or placeholder passes a null slot rather than empty text, so nothing is drawn
    // for it. maxLines defaults to 1 for single-line fields and has no limit otherwise.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .fillMaxWidth()
            .semantics { if (description != null) this.contentDescription = description },
        label = label?.let { { Text(it) } },
        placeholder = placeholder?.let { { Text(it) } },
        singleLine = singleLine,
        maxLines = maxLines,
        shape = SeldaroDesignSystem.shapes.medium,
    )
}
