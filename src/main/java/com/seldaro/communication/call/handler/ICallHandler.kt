/*
 * Declares setup, which binds a CallViewModel to a call handler.
 */
package com.seldaro.communication.call.handler

import com.seldaro.communication.call.viewModel.CallViewModel

interface ICallHandler {
    fun setup(model: CallViewModel)
}
