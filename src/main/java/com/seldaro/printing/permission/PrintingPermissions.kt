/*
 * Checks and requests runtime permissions for the printing transports. check reads the context
 * from AndroidPermissionsHolder and maps each type to Android permission strings according to the
 * SDK level. request calls check first and returns early when nothing needs prompting. Otherwise
 * it hands the strings to the installed PermissionRequester and suspends until the callback
 * answers or a minute passes. Both methods depend on the app having set the holder's fields
 * beforehand.
 */
package com.seldaro.printing.permission

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import com.seldaro.core.log.SeldaroLogger

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Permission check/request for the printing transports.
 *
 * Prompting the user requires a [PermissionRequester] installed in
 * [AndroidPermissionsHolder].
 */
public class PrintingPermissions internal constructor() {

    public companion object {
        /**
         * Resolves the instance from Koin; the internal constructor keeps outside callers from
         * creating their own.
         */
        public fun shared(): PrintingPermissions = resolveSharedPermissions()
    }

    public fun check(type: PrintingPermissionType): PrintingPermissionStatus {
        // Without a context no check is possible, so the status is NotRequested rather than
        // Denied.
        val ctx = AndroidPermissionsHolder.context ?: return PrintingPermissionStatus.NotRequested
        return when (type) {
            PrintingPermissionType.BluetoothScan ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    statusOf(ctx, "android.permission.BLUETOOTH_SCAN")
                } else {
                    PrintingPermissionStatus.NotApplicable
                }

            PrintingPermissionType.BluetoothConnect ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    statusOf(ctx, "android.permission.BLUETOOTH_CONNECT")
                } else {
                    PrintingPermissionStatus.NotApplicable
                }

            PrintingPermissionType.BluetoothLegacy ->
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    val bt = statusOf(ctx, "android.permission.BLUETOOTH")
                    val adm = statusOf(ctx, "android.permission.BLUETOOTH_ADMIN")
                    val loc = statusOf(ctx, "android.permission.ACCESS_FINE_LOCATION")
                    if (bt is PrintingPermissionStatus.Granted &&
                        adm is PrintingPermissionStatus.Granted &&
                        loc is PrintingPermissionStatus.Granted
                    ) {
                        PrintingPermissionStatus.Granted
                    } else {
                        PrintingPermissionStatus.Denied
                    }
                } else {
                    PrintingPermissionStatus.NotApplicable
                }

            PrintingPermissionType.Usb ->
                // USB host printers don't require runtime permissions on Android.
                PrintingPermissionStatus.NotApplicable

            PrintingPermissionType.LocalNetwork ->
                PrintingPermissionStatus.NotApplicable
        }
    }

    public suspend fun request(type: PrintingPermissionType): PrintingPermissionStatus {
        val current = check(type)
        if (current is PrintingPermissionStatus.Granted || current is PrintingPermissionStatus.NotApplicable) {
            return current
        }
        // Without a requester, the unchanged check result (Denied or NotRequested) is returned and
        // only a warning is logged.
        val requester = AndroidPermissionsHolder.requester ?: run {
            SeldaroLogger.w(
                "PrintingPermissions",
                "No PermissionRequester installed; cannot prompt user. " +
                    "Call AndroidPermissionsHolder.requester = ... from a ComponentActivity.",
            )
            return current
        }
        // Usb and LocalNetwork reach the else branch only when check returned NotRequested for
        // lack of a context; they still report NotApplicable.
        val androidPerms: Array<String> = when (type) {
            PrintingPermissionType.BluetoothScan -> arrayOf("android.permission.BLUETOOTH_SCAN")
            PrintingPermissionType.BluetoothConnect -> arrayOf("android.permission.BLUETOOTH_CONNECT")
            PrintingPermissionType.BluetoothLegacy -> arrayOf(
                "android.permission.BLUETOOTH",
                "android.permission.BLUETOOTH_ADMIN",
                "android.permission.ACCESS_FINE_LOCATION",
            )
            else -> return PrintingPermissionStatus.NotApplicable
        }
        // A deferred bridges the callback-style requester to suspension; complete ignores any
        // answer after the first.
        val deferred = CompletableDeferred<Boolean>()
        requester.request(androidPerms) { granted -> deferred.complete(granted) }
        // No answer within a minute counts as a denial.
        val granted = withTimeoutOrNull(60_000L) { deferred.await() } ?: false
        // The requester's single boolean decides the status for the whole group sent; the result
        // is not rechecked with check.
        return if (granted) PrintingPermissionStatus.Granted else PrintingPermissionStatus.Denied
    }

    private fun statusOf(ctx: Context, permission: String): PrintingPermissionStatus {
        // Only PERMISSION_GRANTED gives Granted; every other result maps to Denied.
        val granted = ctx.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
        return if (granted) PrintingPermissionStatus.Granted else PrintingPermissionStatus.Denied
    }
}
