package com.seldaro.printing.permission

import android.content.Context

/**
 * App wiring required on Android: [context] is used for permission checks and
 * [requester] for prompting the user.
 */
public object AndroidPermissionsHolder {
    /**
     * While null, check reports NotRequested for every permission type.
     */
    public var context: Context? = null
    public var requester: PermissionRequester? = null
}
