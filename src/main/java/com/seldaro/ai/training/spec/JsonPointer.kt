package com.seldaro.ai.training.spec

/**
 * RFC 6901 pointers carry every issue's location in a training spec. This
 * object builds, splits and displays them.
 */
object JsonPointer {

    /** Escapes one pointer token per RFC 6901 (`~` -> `~0`, `/` -> `~1`). */
    fun escape(token: String): String =
        token.replace("~", "~0").replace("/", "~1")

    /** Reverses [escape]. */
    fun unescape(token: String): String =
        token.replace("~1", "/").replace("~0", "~")

    /** Pointer for a child property of [parent]. */
    fun child(parent: String, token: String): String = parent + "/" + escape(token)

    /** Pointer for a child array element of [parent]. */
    fun child(parent: String, index: Int): String = "$parent/$index"

    /** The unescaped tokens of a pointer. The root pointer is empty. */
    fun tokens(pointer: String): List<String> {
        // The root pointer is the empty string; "/" is not the root but a single empty token.
        if (pointer.isEmpty()) return emptyList()
        require(pointer.startsWith("/")) { "a JSON pointer starts with '/': $pointer" }
        // Splitting happens before unescaping, so "/a~1b/0" gives ["a/b", "0"] and the escaped
        // slash stays inside its token.
        return pointer.substring(1).split('/').map { unescape(it) }
    }

    /**
     * A readable path, e.g. `/examples/0/sources/2/text` ->
     * `examples[0].sources[2].text`, `/title` -> `title`, and the root
     * pointer -> `the spec`.
     */
    fun display(pointer: String): String {
        val tokens = tokens(pointer)
        if (tokens.isEmpty()) return "the spec"
        return buildString {
            for (token in tokens) {
                // Any all-digit token is shown as an index, even an object key such as "42".
                if (token.isNotEmpty() && token.all { it in '0'..'9' }) {
                    append('[').append(token).append(']')
                } else {
                    // The dot is left out only at the very start, so "/0/a" reads "[0].a".
                    if (isNotEmpty()) append('.')
                    append(token)
                }
            }
        }
    }
}
