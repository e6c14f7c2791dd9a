// Stand-in for androidx.activity.result.PickVisualMediaRequest (androidx.activity, an Android AAR served only from
// Google's repository). Only the members the project calls.
package androidx.activity.result

import androidx.activity.result.contract.ActivityResultContracts

/** What kind of media the photo picker offers. */
class PickVisualMediaRequest(
    val mediaType: ActivityResultContracts.PickVisualMedia.VisualMediaType,
)
