package com.seldaro.ai.platform

/**
 * Converts a path glob to a [Regex] matching the whole path: a double star matches across `/`
 * (followed by `/` it also matches no directory at all), `*` and `?` stay within one segment;
 * every other character is literal.
 */
fun globToRegex(glob: String): Regex {
    val sb = StringBuilder()
    var i = 0
    while (i < glob.length) {
        val c = glob[i]
        when {
            c == '*' && glob.startsWith("**/", i) -> { sb.append("(?:.*/)?"); i += 3; continue }
            c == '*' && glob.startsWith("**", i) -> { sb.append(".*"); i += 2; continue }
            c == '*' -> sb.append("[^/]*")
            c == '?' -> sb.append("[^/]")
            else -> sb.append(Regex.escape(c.toString()))
        }
        i++
    }
    return Regex(sb.toString())
}
