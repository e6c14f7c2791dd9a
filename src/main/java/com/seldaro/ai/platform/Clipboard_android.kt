package com.seldaro.ai.platform

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import java.io.ByteArrayOutputStream

@Composable
fun rememberClipboardCopy(): (String) -> Unit {
    // The application context outlives any activity, so the remembered service and lambda don't
    // hold an activity.
    val context = LocalContext.current.applicationContext
    // ClipboardManager is a system service; resolve it once per context so the copy
    // lambda doesn't re-query the service manager on every invocation.
    val clipboard = remember(context) {
        context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    }
    // Keyed on clipboard so callers receive the same lambda across recompositions.
    return remember(clipboard) {
        { text: String -> clipboard.setPrimaryClip(ClipData.newPlainText("Seldaro AI", text)) }
    }
}

fun readClipboardImage(): PickedImage? {
    // Returns null without touching the clipboard when getOrNull yields no context.
    val context = AndroidAppContext.getOrNull() ?: return null
    return runCatching {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            ?: return@runCatching null
        val clip = clipboard.primaryClip ?: return@runCatching null
        for (i in 0 until clip.itemCount) {
            // Items without a URI are skipped, and later items are still tried.
            val uri = clip.getItemAt(i).uri ?: continue
            val mime = context.contentResolver.getType(uri) ?: continue
            if (!mime.startsWith("image/")) continue // only act when the clipboard holds an image
            val bytes = readClipboardUri(context, uri) ?: continue
            return@runCatching PickedImage(bytes, mime)
        }
        null
    }.onFailure { error ->
        Logger.w("Clipboard", "Could not read clipboard image", error)
    }.getOrNull()
}

// Stream the URI and give up once the total exceeds this cap.
private const val MAX_CLIPBOARD_IMAGE_BYTES = 64L * 1024 * 1024

private fun readClipboardUri(context: Context, uri: Uri): ByteArray? {
    val input = context.contentResolver.openInputStream(uri) ?: return null
    return input.use { stream ->
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(65_536)
        var total = 0L
        while (true) {
            val read = stream.read(buffer)
            // End of stream returns -1; a zero read is treated the same and ends the loop.
            if (read <= 0) break
            total += read
            // Checked before writing, so the buffer never holds more than the cap.
            if (total > MAX_CLIPBOARD_IMAGE_BYTES) {
                Logger.w("Clipboard", "Clipboard image exceeded $MAX_CLIPBOARD_IMAGE_BYTES B; ignoring")
                return@use null
            }
            out.write(buffer, 0, read)
        }
        // An empty stream gives null rather than an empty image.
        out.toByteArray().takeIf { it.isNotEmpty() }
    }
}
