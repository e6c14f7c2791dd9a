package com.seldaro.ai.ui.screens.training

/**
 * RFC 8089 `file:` URIs built from POSIX paths, Windows drive paths and UNC shares.
 */
internal object FileUris {
    // Backslashes are normalized to forward slashes before the path is split.
    fun of(path: String): String {
        // Windows separators are unified first, so `\\host\share` and `//host/share` follow the
        // same UNC branch.
        val target = path.replace('\\', '/')
        return when {
            // Windows UNC share: `\\host\share\report.html`.
            target.startsWith("//") -> {
                val rest = target.removePrefix("//")
                val host = rest.substringBefore('/')
                // The leading '/' stays with the share path. For example, `//srv/my share/a`
                // becomes host `srv` and path `/my%20share/a`.
                val shared = rest.removePrefix(host).encode(keep = "/")
                "file://${host.encode()}$shared"
            }
            // Windows drive: `C:/Users/x/report.html`.
            target.matches(DRIVE) -> "file:///${target.substring(0, 2)}${target.substring(2).encode(keep = "/")}"
            // POSIX: `/sdcard/.../report.html`.
            else -> "file://" + (if (target.startsWith("/")) target else "/$target").encode(keep = "/")
        }
    }

    // Encode UTF-8 bytes rather than chars, so non-ASCII paths survive.
    private fun String.encode(keep: String = ""): String {
        val out = StringBuilder()
        for (byte in encodeToByteArray()) {
            // The mask turns signed bytes into 0..255 so both HEX indexes are valid.
            val b = byte.toInt() and 0xFF
            val ch = b.toChar()
            // Bytes of non-ASCII characters are negative, so they are always percent-encoded. For
            // example, `é` becomes `%C3%A9`.
            if (byte >= 0 && (ch in UNRESERVED || keep.contains(ch))) out.append(ch)
            else out.append('%').append(HEX[b shr 4]).append(HEX[b and 0xF])
        }
        return out.toString()
    }

    /**
     * A match lets of() copy `C:` verbatim, because ':' would otherwise be encoded.
     */
    private val DRIVE = Regex("^[A-Za-z]:/.*")
    private const val HEX = "0123456789ABCDEF"
    private const val UNRESERVED = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~"
}
