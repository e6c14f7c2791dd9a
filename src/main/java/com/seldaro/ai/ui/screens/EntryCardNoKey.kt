/*
 * A function object that returns null for whatever argument it receives.
 */
package com.seldaro.ai.ui.screens

private object EntryCardNoKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
