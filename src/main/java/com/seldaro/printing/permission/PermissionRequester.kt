/*
 * Callback contract the app supplies to prompt for Android permissions.
 */
package com.seldaro.printing.permission

public fun interface PermissionRequester {
    public fun request(permissions: Array<out String>, onResult: (Boolean) -> Unit)
}
