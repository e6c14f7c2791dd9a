package com.seldaro.core.navigation

/** A navigation destination as a typed value; each feature's route family extends it. */
interface TypeSafeRoute
