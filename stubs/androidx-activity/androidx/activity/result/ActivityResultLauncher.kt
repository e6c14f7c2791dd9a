// Stand-in for androidx.activity.result.ActivityResultLauncher (androidx.activity, an Android AAR served only from
// Google's repository). Only the members the project calls.
package androidx.activity.result

/** Starts the request a contract was registered for, with [I] as its input. */
abstract class ActivityResultLauncher<I> {
    abstract fun launch(input: I)
}
