// Stand-in for androidx.activity.result.contract (androidx.activity, an Android AAR served only from Google's
// repository, not from Maven Central). No Activity hosts the app here, so no system dialog can ask the user:
// a contract answers with what it can tell at once. Only the members the project calls.
package androidx.activity.result.contract

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.result.PickVisualMediaRequest

/** A request of type [I] that an activity answers with an [O]. */
abstract class ActivityResultContract<I, O> {
    /** The answer known without showing anything. */
    abstract fun getSynchronousResult(context: Context, input: I): O
}

class ActivityResultContracts private constructor() {
    /** Asks for one runtime permission; the answer is whether it is granted. */
    class RequestPermission : ActivityResultContract<String, Boolean>() {
        override fun getSynchronousResult(context: Context, input: String): Boolean =
            context.checkSelfPermission(input) == PackageManager.PERMISSION_GRANTED
    }

    /** The system photo picker; without one to show, nothing is picked. */
    class PickVisualMedia : ActivityResultContract<PickVisualMediaRequest, Uri?>() {
        sealed interface VisualMediaType

        /** Offer images only. */
        object ImageOnly : VisualMediaType

        override fun getSynchronousResult(context: Context, input: PickVisualMediaRequest): Uri? = null
    }

    /** The system document picker for the given MIME types; without one to show, nothing is picked. */
    class OpenDocument : ActivityResultContract<Array<String>, Uri?>() {
        override fun getSynchronousResult(context: Context, input: Array<String>): Uri? = null
    }
}
