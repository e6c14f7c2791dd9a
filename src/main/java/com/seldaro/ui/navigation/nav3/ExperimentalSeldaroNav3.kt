package com.seldaro.ui.navigation.nav3

/**
 * Marker for the experimental Navigation 3 integration.
 */
@Retention(AnnotationRetention.BINARY)
public annotation class ExperimentalSeldaroNav3
