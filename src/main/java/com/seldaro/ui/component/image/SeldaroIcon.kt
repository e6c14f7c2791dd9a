/*
 * Renders an image by name at a fixed square size inside a Box aligned top-start, handing the
 * drawing to AsyncImageView.
 */
package com.seldaro.ui.component.image

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun SeldaroIcon(name: String, tintColor: Color = MaterialTheme.colorScheme.primary,
                size: Int = 30, padding: Int = 2,
                paddingLeft: Int = 2,
                paddingRight: Int = 2, width: Int = 30) {
    // Size is applied before padding, so the padding on every side shrinks the image area inside
    // that square; the defaults of 30 and 2 leave 26 dp.
    Box(modifier = Modifier.size(size.dp).padding(padding.dp).width(width.dp), contentAlignment = Alignment.TopStart) {
        AsyncImageView(name)
    }
}
