// Stand-in for Sketch's Ktor HTTP fetcher (com.github.panpf.sketch.fetch), which has no JVM artifact served here.
package com.github.panpf.sketch.fetch

import com.github.panpf.sketch.http.KtorStack

class KtorHttpUriFetcher {
    class Factory(val httpStack: KtorStack)
}
