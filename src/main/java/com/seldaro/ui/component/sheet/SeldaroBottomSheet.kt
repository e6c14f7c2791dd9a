package com.seldaro.ui.component.sheet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

import com.seldaro.ui.theme.SeldaroDesignSystem
import com.seldaro.ui.theme.tokens.PrimitiveTokens

/**
 * Seldaro-themed Material 3 modal bottom sheet.
 *
 * Wraps M3's `[ModalBottomSheet]` with Seldaro defaults:
 *  - Top corners from the theme's sheet-top shape.
 *  - Container color `surfaceContainerLow`, content color `onSurface`.
 *  - Scrim at 30 % black.
 *  - Tonal elevation level 2.
 *
 * Consumers drive lifecycle through [onDismiss] + supply [content] for the sheet body.
 * [accessibilityLabel] becomes the sheet's content description.
 * The default `[SheetState]` is initialized via `rememberModalBottomSheetState()`; pass
 * a remembered one when you need to programmatically expand / collapse the sheet.
 *
 * Usage:
 * ```
 * SeldaroBottomSheet(
 *     onDismiss = { showCart = false },
 *     accessibilityLabel = "Cart items",
 * ) {
 *     Text("Cart contents", style = MaterialTheme.typography.titleLarge)
 *     // …
 * }
 * ```
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SeldaroBottomSheet(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    sheetState: SheetState = rememberModalBottomSheetState(),
    accessibilityLabel: String = "Bottom sheet",
    content: @Composable ColumnScope.() -> Unit,
) {
    // Sheet corners come from the design-system shapes, while the colors below come from
    // MaterialTheme's color scheme.
    val shapes = SeldaroDesignSystem.shapes
    // Keyed on the label, so the semantics lambda is rebuilt only when the label changes and is
    // otherwise reused across recompositions.
    val semantics = remember(accessibilityLabel) {
        { properties: SemanticsPropertyReceiver ->
            properties.contentDescription = accessibilityLabel
        }
    }
    // mergeDescendants is false, so children keep their own semantics nodes. Dismissal is only
    // reported through onDismiss, and the caller removes the sheet by no longer composing it.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        modifier = modifier.semantics(mergeDescendants = false, properties = semantics),
        shape = shapes.sheetTop,
        containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
        contentColor = MaterialTheme.colorScheme.onSurface,
        tonalElevation = PrimitiveTokens.elevation2,
        scrimColor = PrimitiveTokens.black.copy(alpha = 0.30f),
        content = content,
    )
}
