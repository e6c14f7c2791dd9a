/*
 * Holds a shared no-argument click callback, passed as onClick to the attachment remove button.
 */
package com.seldaro.communication.task.ui

internal object AttachmentRemoveClick : () -> Unit {
    override fun invoke() {
    }
}
