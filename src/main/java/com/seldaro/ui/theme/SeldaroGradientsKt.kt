@file:JvmName("SeldaroGradientsKt")

package com.seldaro.ui.theme

import androidx.compose.foundation.background
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier

/**
 * `Modifier` shims for the [SeldaroGradients] factories. These exist so call
 * sites can write `Modifier.heroBrandWash()` instead of
 * `Modifier.background(SeldaroGradients.heroBrandWash(brand))`, saving every consumer from
 * having to fetch the resolved brand color themselves.
 */

@Composable
public fun Modifier.heroBrandWash(): Modifier {
    // Collecting the seed color as state recomposes this modifier when the brand changes, so the
    // wash follows the current brand.
    val brand = SeldaroTheme.seedColor.collectAsState().value
    val surface = MaterialTheme.colorScheme.surface
    return background(SeldaroGradients.heroBrandWash(brand, surface))
}

@Composable
public fun Modifier.brandSweep(): Modifier {
    // Collected the same way, so the sweep also follows brand changes.
    val brand = SeldaroTheme.seedColor.collectAsState().value
    return background(SeldaroGradients.brandSweep(brand))
}
