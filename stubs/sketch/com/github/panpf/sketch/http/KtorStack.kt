// Stand-in for Sketch's Ktor HTTP stack (com.github.panpf.sketch.http), which has no JVM artifact served here.
package com.github.panpf.sketch.http

class KtorStack
