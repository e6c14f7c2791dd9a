package com.seldaro.core.feature.subscription.network

import com.seldaro.core.constant.SeldaroConfig

/** Resolves the REST endpoint for the given subscription API and event. */
fun subscriptionRouteFor(api: String, event: String): String =
    SeldaroConfig.shared().getRestApiEndPointFor(api, event)
