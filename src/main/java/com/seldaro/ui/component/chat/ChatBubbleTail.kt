/*
 * Outlines a right triangle in the bottom-left corner, in raw pixels with density and direction
 * ignored; filling closes the path. For example, height 100 and offset 10 give the points (0,90),
 * (0,100) and (10,100).
 */
package com.seldaro.ui.component.chat

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

class ChatBubbleTail(val offset: Int) : Shape {

    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density
    ): Outline {
        return Outline.Generic(Path().apply {
            moveTo(0f, size.height - offset)
            lineTo(0f, size.height)
            lineTo(0f + offset, size.height)
        })
    }

}
