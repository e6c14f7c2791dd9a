package com.seldaro.ui.component.image

import android.content.Context
import com.github.panpf.sketch.SingletonSketch
import com.github.panpf.sketch.Sketch
import com.github.panpf.sketch.fetch.KtorHttpUriFetcher
import com.github.panpf.sketch.http.KtorStack

/**
 * Installs the singleton [Sketch] with an HTTP fetcher backed by [KtorStack].
 */
fun installSeldaroImageLoader() {
    // The lambda is a factory that receives a Context. Register it before any image first uses the
    // singleton.
    SingletonSketch.setSafe { ctx: Context ->
        Sketch.Builder(ctx)
            .components {
                addFetcher(KtorHttpUriFetcher.Factory(KtorStack()))
            }
            .build()
    }
}
