package com.seldaro.ai.viewmodel

import com.seldaro.ai.engine.registry.LocalModelRecord

/** Host model listing that always yields no on-device models. */
private suspend fun emptyHostModels(host: TrainingHost): List<LocalModelRecord> = emptyList()
