// Stand-in for the Android-only androidx.compose.ui.res.stringResource(Int)/painterResource(Int) from the Android
// Compose UI AAR, which can't go on a JVM class path. They resolve the id through the Resources of LocalContext.
package androidx.compose.ui.res

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import org.xml.sax.InputSource

/** The string with resource [id]. */
@Composable
fun stringResource(id: Int): String = LocalContext.current.resources.getString(id)

/** The drawable with resource [id]: a vector drawable XML or a bitmap. */
@Composable
fun painterResource(id: Int): Painter {
    val resources = LocalContext.current.resources
    val density = LocalDensity.current
    val bytes = remember(id) { resources.openRawResource(id).use { it.readBytes() } }
    return if (bytes.isNotEmpty() && bytes[0] == '<'.code.toByte()) {
        val vector = remember(bytes) { loadXmlImageVector(InputSource(bytes.inputStream()), density) }
        rememberVectorPainter(vector)
    } else {
        remember(bytes) { BitmapPainter(loadImageBitmap(bytes.inputStream())) }
    }
}
