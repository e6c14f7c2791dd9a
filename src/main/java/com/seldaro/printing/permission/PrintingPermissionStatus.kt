/*
 * Outcome of a permission check or prompt; isUsable tells callers whether a transport may proceed
 * without further prompting.
 */
package com.seldaro.printing.permission

public sealed class PrintingPermissionStatus {
    public data object NotRequested : PrintingPermissionStatus()
    public data object Granted : PrintingPermissionStatus()
    public data object Denied : PrintingPermissionStatus()
    public data object ShouldShowRationale : PrintingPermissionStatus()
    public data object NotApplicable : PrintingPermissionStatus() // not needed for this type or API level

    /**
     * NotApplicable counts as usable because no runtime grant is needed for that case.
     */
    public val isUsable: Boolean get() = this is Granted || this is NotApplicable
}
