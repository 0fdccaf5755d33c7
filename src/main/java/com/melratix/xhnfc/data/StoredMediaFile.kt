/*
 * Pairs a stored file with its media id, payload kind, embedded URL string and MIME type; the name
 * and Uri are recomputed from the file on each read.
 */
package com.melratix.xhnfc.data

import android.net.Uri
import com.melratix.xhnfc.model.DraftPayloadKind
import java.io.File

data class StoredMediaFile(
    val mediaId: String,
    val kind: DraftPayloadKind,
    val file: File,
    val embeddedUrlString: String,
    val mimeType: String,
) {
    val displayName: String
        get() = file.name

    val fileUri: Uri
        get() = Uri.fromFile(file)
}
