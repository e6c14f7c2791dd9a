/*
 * Hosts caller content in a Material 3 modal bottom sheet with a liquid-glass backing. The sheet's
 * own container is transparent and has no tonal elevation, so a full-width GlassSurface supplies
 * the visible background.
 */
package com.seldaro.ui.component.premium

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.seldaro.ui.liquid.GlassSurface
import com.seldaro.ui.liquid.LiquidGlassDefaults
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * The modifier goes to the GlassSurface rather than the sheet. Pass a sheetState to drive the
 * sheet from outside; otherwise a freshly remembered one is used.
 */
@Composable
fun GlassSheet(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    sheetState: SheetState = rememberModalBottomSheetState(),
    content: @Composable ColumnScope.() -> Unit,
) {
    val spacing = SeldaroDesignSystem.spacing
    val style = LiquidGlassDefaults.regularStyle()
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = SeldaroDesignSystem.shapes.sheetTop,
        containerColor = androidx.compose.ui.graphics.Color.Transparent,
        tonalElevation = SeldaroDesignSystem.elevation.e0,
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) {
        // Liquid glass backing for the sheet content.
        GlassSurface(
            modifier = modifier.fillMaxWidth(),
            style = style,
        ) {
            // The content is laid out as a column padded by the extra-large spacing token on every
            // side.
            androidx.compose.foundation.layout.Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(spacing.xl),
            ) {
                content()
            }
        }
    }
}
