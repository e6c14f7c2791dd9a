package com.seldaro.ai.ui.profile

import com.seldaro.auth.core.state.AuthState
import com.seldaro.core.feature.business.business.model.Business

import kotlinx.coroutines.flow.StateFlow

/** Group of dependencies the profile screen consumes. */
class ProfileScreenState(
    val authState: StateFlow<AuthState>,
    val myBusiness: StateFlow<Business>,
    val allMyBusiness: StateFlow<List<Business>>,
)
