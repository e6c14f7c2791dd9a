// Stand-in for Sketch's singleton loader set-up (com.github.panpf.sketch), which has no JVM artifact served here.
// Only the members the project calls: the factory and the fetchers it names are kept.
package com.github.panpf.sketch

import android.content.Context
import com.github.panpf.sketch.fetch.KtorHttpUriFetcher

class Sketch private constructor(val fetchers: List<KtorHttpUriFetcher.Factory>) {
    class Builder(val context: Context) {
        private val fetchers = mutableListOf<KtorHttpUriFetcher.Factory>()

        fun components(block: Components.() -> Unit): Builder = apply { Components(fetchers).block() }

        fun build(): Sketch = Sketch(fetchers.toList())
    }

    class Components internal constructor(private val fetchers: MutableList<KtorHttpUriFetcher.Factory>) {
        fun addFetcher(factory: KtorHttpUriFetcher.Factory) {
            fetchers += factory
        }
    }
}

object SingletonSketch {
    @Volatile
    var factory: ((Context) -> Sketch)? = null
        private set

    /** Registers [factory] unless one is registered already. */
    fun setSafe(factory: (Context) -> Sketch) {
        if (this.factory == null) this.factory = factory
    }
}
