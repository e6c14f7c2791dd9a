package com.seldaro.core.feature.featurecatalog.network
