/*
 * Exposes restartAll on the server control as a suspending invokable object.
 */
package com.seldaro.ai

import com.seldaro.ai.platform.ServerControl

internal class ServerRestart(private val serverControl: ServerControl) {
    suspend operator fun invoke() {
        serverControl.restartAll()
    }
}
