package com.seldaro.ai.platform

import java.util.concurrent.locks.ReentrantLock

/**
 * A mutual-exclusion lock backed by a [ReentrantLock], exposed through
 * `acquire`/`release` calls.
 */
class PlatformLock {
    private val lock = ReentrantLock()
    fun acquire() = lock.lock()
    fun release() = lock.unlock()
}
