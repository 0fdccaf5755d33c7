/*
 * Keeps captured and imported media as files in a private media directory. Each file is named by a
 * random UUID plus an extension, and each store call returns a StoredMediaFile carrying a
 * custom-scheme reference string for that file. The three store paths (bitmap, Uri, File) get
 * their MIME type and extension from contentMimeType and preferredExtension. Both helpers fall
 * back from resolver data, to file-name extensions, to per-kind defaults. resolveEmbeddedUrlString
 * reverses a reference: it parses id and kind, then finds the stored file whose base name equals
 * the id. createTempCaptureUri is separate and yields a FileProvider Uri under the cache
 * directory.
 */
package com.melratix.xhnfc.data

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.melratix.xhnfc.model.DraftPayloadKind
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.Locale
import java.util.UUID

class LocalMediaStore(private val context: Context) {
    /**
     * Writes the bitmap at JPEG quality 92 to a new UUID-named .jpg. If compress reports failure,
     * the exception leaves through use, which closes the stream first.
     */
    fun storeCapturedImage(bitmap: Bitmap): StoredMediaFile {
        val mediaId = UUID.randomUUID().toString()
        val targetFile = mediaDirectory().resolve("$mediaId.jpg")
        FileOutputStream(targetFile).use { output ->
            val written = bitmap.compress(Bitmap.CompressFormat.JPEG, 92, output)
            if (!written) {
                throw IllegalStateException("无法处理当前图片内容。")
            }
        }
        return StoredMediaFile(
            mediaId = mediaId,
            kind = DraftPayloadKind.PICTURE,
            file = targetFile,
            embeddedUrlString = embeddedUrlString(DraftPayloadKind.PICTURE, mediaId),
            mimeType = "image/jpeg",
        )
    }

    fun copyImportedFile(
        sourceUri: Uri,
        kind: DraftPayloadKind,
    ): StoredMediaFile {
        // Only the three media kinds pass this check, and any other kind is rejected before any id
        // or file is created.
        if (
            kind != DraftPayloadKind.PICTURE &&
            kind != DraftPayloadKind.VIDEO &&
            kind != DraftPayloadKind.AUDIO
        ) {
            throw IllegalArgumentException("当前只支持导入图片、视频和音频。")
        }

        val mediaId = UUID.randomUUID().toString()
        // The MIME type is resolved first because preferredExtension falls back to it when no
        // display-name extension exists.
        val contentMimeType = contentMimeType(sourceUri, kind)
        val extension = preferredExtension(
            sourceUri = sourceUri,
            mimeType = contentMimeType,
            kind = kind,
        )
        val targetFile = mediaDirectory().resolve("$mediaId.$extension")
        // A null stream (a file-scheme path that does not exist, or the resolver returning null)
        // becomes an IllegalStateException. The target file is only opened once a source stream
        // exists.
        openInputStream(sourceUri)?.use { input ->
            FileOutputStream(targetFile).use { output ->
                input.copyTo(output)
            }
        } ?: throw IllegalStateException("导入的文件不存在。")

        return StoredMediaFile(
            mediaId = mediaId,
            kind = kind,
            file = targetFile,
            embeddedUrlString = embeddedUrlString(kind, mediaId),
            mimeType = contentMimeType,
        )
    }

    fun copyFile(
        sourceFile: File,
        kind: DraftPayloadKind,
    ): StoredMediaFile {
        if (!sourceFile.exists()) {
            throw IllegalArgumentException("导入的文件不存在。")
        }
        // Passing the File lets its own extension be used ahead of the display-name query when the
        // resolver reports no type for the file Uri.
        val mimeType = contentMimeType(Uri.fromFile(sourceFile), kind, sourceFile)
        val mediaId = UUID.randomUUID().toString()
        val extension = preferredExtension(
            sourceUri = Uri.fromFile(sourceFile),
            mimeType = mimeType,
            kind = kind,
        )
        val targetFile = mediaDirectory().resolve("$mediaId.$extension")
        sourceFile.inputStream().use { input ->
            targetFile.outputStream().use { output ->
                input.copyTo(output)
            }
        }
        return StoredMediaFile(
            mediaId = mediaId,
            kind = kind,
            file = targetFile,
            embeddedUrlString = embeddedUrlString(kind, mediaId),
            mimeType = mimeType,
        )
    }

    /**
     * Returns null when the string is not a recognised reference, has no id, or no stored file has
     * that id as its base name. For example, id=abc matches media/abc.mp4.
     */
    fun resolveEmbeddedUrlString(value: String): StoredMediaFile? {
        val reference = embeddedReference(value) ?: return null
        val mediaId = reference.mediaId ?: return null
        // listFiles returns null if the directory cannot be listed, which also ends in null.
        // firstOrNull takes the first match in listing order.
        val targetFile = mediaDirectory().listFiles()
            ?.firstOrNull { file ->
                file.nameWithoutExtension == mediaId
            }
            ?: return null
        // The reference's kind wins, then the stored file's extension, then PICTURE. For example,
        // an unknown kind with abc.mp3 gives AUDIO.
        val kind = reference.kind ?: mediaKind(targetFile) ?: DraftPayloadKind.PICTURE
        // The caller's string is returned as is rather than rebuilt from id and kind.
        return StoredMediaFile(
            mediaId = mediaId,
            kind = kind,
            file = targetFile,
            embeddedUrlString = value,
            mimeType = contentMimeType(Uri.fromFile(targetFile), kind, targetFile),
        )
    }

    companion object {
        private const val EMBEDDED_SCHEME = "xinhongnfc"

        private const val EMBEDDED_HOST = "media"

        private const val EMBEDDED_ACTION = "open"

        /**
         * True for any string with the right scheme, host and first path segment, even one without
         * id or kind.
         */
        fun isEmbeddedUrlString(value: String): Boolean {
            return embeddedReference(value) != null
        }

        fun embeddedKind(value: String): DraftPayloadKind? {
            return embeddedReference(value)?.kind
        }

        /**
         * Matching ignores case, so "MOV" and "mov" both map to VIDEO. An empty or unlisted
         * extension gives null.
         */
        fun mediaKind(file: File): DraftPayloadKind? {
            return when (file.extension.lowercase(Locale.ROOT)) {
                "jpg", "jpeg", "png", "gif", "webp", "heic" -> DraftPayloadKind.PICTURE
                "mp4", "m4v", "mov", "mkv", "avi" -> DraftPayloadKind.VIDEO
                "mp3", "m4a", "aac", "wav", "ogg", "flac" -> DraftPayloadKind.AUDIO
                else -> null
            }
        }

        // Builds a reference of the form xinhongnfc://media/open?id=<mediaId>&kind=<kind>.
        private fun embeddedUrlString(
            kind: DraftPayloadKind,
            mediaId: String,
        ): String {
            return Uri.Builder()
                .scheme(EMBEDDED_SCHEME)
                .authority(EMBEDDED_HOST)
                .appendPath(EMBEDDED_ACTION)
                .appendQueryParameter("id", mediaId)
                .appendQueryParameter("kind", kind.name.lowercase(Locale.ROOT))
                .build()
                .toString()
        }

        private fun embeddedReference(value: String): EmbeddedReference? {
            // A parse that throws is turned into null instead of an exception.
            val uri = runCatching { Uri.parse(value) }.getOrNull() ?: return null
            // Scheme and host compare without case, and a null scheme or host never matches.
            if (!uri.scheme.equals(EMBEDDED_SCHEME, ignoreCase = true)) {
                return null
            }
            if (!uri.host.equals(EMBEDDED_HOST, ignoreCase = true)) {
                return null
            }
            // Only the first path segment is checked, so extra segments after it still match.
            if (uri.pathSegments.firstOrNull()?.lowercase(Locale.ROOT) != EMBEDDED_ACTION) {
                return null
            }
            // A missing or unrecognised kind becomes null, leaving callers to pick their own
            // fallback.
            val kind = when (uri.getQueryParameter("kind")?.lowercase(Locale.ROOT)) {
                "picture" -> DraftPayloadKind.PICTURE
                "video" -> DraftPayloadKind.VIDEO
                "audio" -> DraftPayloadKind.AUDIO
                else -> null
            }
            return EmbeddedReference(
                kind = kind,
                mediaId = uri.getQueryParameter("id"),
            )
        }
    }

    /**
     * Only the directory is created; the file itself is left for whoever receives the Uri to
     * write. getUriForFile throws if no FileProvider with this authority covers the captures cache
     * path.
     */
    fun createTempCaptureUri(kind: DraftPayloadKind): Uri {
        // AUDIO and any other kind get the "tmp" extension.
        val extension = when (kind) {
            DraftPayloadKind.PICTURE -> "jpg"
            DraftPayloadKind.VIDEO -> "mp4"
            else -> "tmp"
        }
        val targetDir = File(context.cacheDir, "captures").apply { mkdirs() }
        val targetFile = File(targetDir, "capture-${UUID.randomUUID()}.$extension")
        return FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            targetFile,
        )
    }

    /**
     * mkdirs runs on every call and does nothing when the directory already exists.
     */
    private fun mediaDirectory(): File {
        return File(context.filesDir, "media").apply { mkdirs() }
    }

    private fun openInputStream(sourceUri: Uri): InputStream? {
        // file Uris are read straight from disk and give null if the path is missing or absent.
        // Every other scheme goes through the resolver.
        return if (sourceUri.scheme?.lowercase(Locale.ROOT) == ContentResolver.SCHEME_FILE) {
            sourceUri.path
                ?.let(::File)
                ?.takeIf(File::exists)
                ?.inputStream()
        } else {
            context.contentResolver.openInputStream(sourceUri)
        }
    }

    private fun contentMimeType(
        sourceUri: Uri,
        kind: DraftPayloadKind,
        sourceFile: File? = null,
    ): String {
        // A blank type counts as missing, so the code moves on to extension lookup.
        context.contentResolver.getType(sourceUri)
            ?.takeIf(String::isNotBlank)
            ?.let { return it }

        // Extension sources in order are the File's own extension, then the display name, then the
        // last path segment. For example, display name "clip.MOV" gives "MOV", which is lowercased
        // to "mov" for the lookup.
        val extension = sourceFile?.extension
            ?.takeIf(String::isNotBlank)
            ?: context.contentResolver.queryDisplayName(sourceUri)
                ?.substringAfterLast('.', missingDelimiterValue = "")
                ?.takeIf(String::isNotBlank)
            ?: sourceUri.lastPathSegment
                ?.substringAfterLast('.', missingDelimiterValue = "")
                ?.takeIf(String::isNotBlank)

        extension
            ?.let { candidate ->
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(candidate.lowercase(Locale.ROOT))
            }
            ?.let { return it }

        // These per-kind defaults apply only when neither the resolver nor the extension lookup
        // produced a type.
        return when (kind) {
            DraftPayloadKind.PICTURE -> "image/jpeg"
            DraftPayloadKind.VIDEO -> "video/mp4"
            DraftPayloadKind.AUDIO -> "audio/m4a"
            else -> "application/octet-stream"
        }
    }

    private fun preferredExtension(
        sourceUri: Uri,
        mimeType: String,
        kind: DraftPayloadKind,
    ): String {
        // A display-name extension wins even if it disagrees with the MIME type. For example,
        // "song.FLAC" gives "flac".
        context.contentResolver.queryDisplayName(sourceUri)
            ?.substringAfterLast('.', missingDelimiterValue = "")
            ?.takeIf(String::isNotBlank)
            ?.let { return it.lowercase(Locale.ROOT) }

        MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
            ?.let { return it.lowercase(Locale.ROOT) }

        // These defaults mirror the MIME defaults above, with "bin" for other kinds.
        return when (kind) {
            DraftPayloadKind.PICTURE -> "jpg"
            DraftPayloadKind.VIDEO -> "mp4"
            DraftPayloadKind.AUDIO -> "m4a"
            else -> "bin"
        }
    }

    /**
     * Both fields are nullable because each query parameter may be absent from the reference.
     */
    private data class EmbeddedReference(
        val kind: DraftPayloadKind?,
        val mediaId: String?,
    )
}
