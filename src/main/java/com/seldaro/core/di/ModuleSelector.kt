/*
 * Collects Koin modules in the order each is added with unary plus.
 */
package com.seldaro.core.di

import org.koin.core.module.Module

class ModuleSelector {
    internal val modules: MutableList<Module> = mutableListOf()

    operator fun Module.unaryPlus() {
        modules.add(this)
    }
}
