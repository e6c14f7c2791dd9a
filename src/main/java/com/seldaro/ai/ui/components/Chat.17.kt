package com.seldaro.ai.ui.components
