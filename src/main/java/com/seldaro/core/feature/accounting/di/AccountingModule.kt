/*
 * Declares a Koin module for the accounting feature that registers no definitions.
 */
package com.seldaro.core.feature.accounting.di

import org.koin.dsl.module

val accountingModule = module {
}
