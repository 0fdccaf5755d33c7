package com.melratix.xhnfc.data

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.melratix.xhnfc.model.DraftPayloadKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LocalMediaStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val store = LocalMediaStore(context)
    private fun source(name: String) = File(context.cacheDir, name).apply { writeText("内容 $name") }

    @Test
    fun aCopiedFileResolvesFromItsEmbeddedLink() {
        val stored = store.copyFile(source("clip.mp4"), DraftPayloadKind.VIDEO)
        assertEquals("xinhongnfc://media/open?id=${stored.mediaId}&kind=video", stored.embeddedUrlString)
        assertTrue(stored.mimeType.startsWith("video/"))
        val resolved = store.resolveEmbeddedUrlString(stored.embeddedUrlString)!!
        assertEquals(stored.file to DraftPayloadKind.VIDEO, resolved.file to resolved.kind)
        assertEquals("内容 clip.mp4", resolved.file.readText())
        assertEquals(DraftPayloadKind.VIDEO, store.resolveEmbeddedUrlString("xinhongnfc://media/open?id=${stored.mediaId}")!!.kind)
        val imported = store.copyImportedFile(Uri.fromFile(source("song.mp3")), DraftPayloadKind.AUDIO)
        assertEquals("内容 song.mp3", store.resolveEmbeddedUrlString(imported.embeddedUrlString)!!.file.readText())
    }

    @Test
    fun unknownOrIncompleteLinksResolveToNothing() {
        assertNull(store.resolveEmbeddedUrlString("xinhongnfc://media/open?id=missing&kind=picture"))
        assertNull(store.resolveEmbeddedUrlString("xinhongnfc://media/open?kind=picture"))
        assertNull(store.resolveEmbeddedUrlString("https://example.com/a.jpg"))
    }

    @Test
    fun embeddedLinksAreRecognisedByScheme_host_andAction() {
        assertTrue(LocalMediaStore.isEmbeddedUrlString("XINHONGNFC://Media/OPEN?id=1"))
        assertEquals(DraftPayloadKind.AUDIO, LocalMediaStore.embeddedKind("xinhongnfc://media/open?id=1&kind=Audio"))
        assertNull(LocalMediaStore.embeddedKind("xinhongnfc://media/open?id=1&kind=text"))
        assertFalse(LocalMediaStore.isEmbeddedUrlString("xinhongnfc://media/show?id=1"))
        assertFalse(LocalMediaStore.isEmbeddedUrlString("xinhongnfc://other/open?id=1"))
        assertFalse(LocalMediaStore.isEmbeddedUrlString("myapp://media/open?id=1"))
    }

    @Test
    fun onlyExistingMediaFilesAreImported() {
        assertEquals("导入的文件不存在。", runCatching { store.copyFile(File(context.cacheDir, "none.jpg"), DraftPayloadKind.PICTURE) }
            .exceptionOrNull()?.message)
        assertEquals("当前只支持导入图片、视频和音频。", runCatching { store.copyImportedFile(Uri.fromFile(source("a.txt")), DraftPayloadKind.TEXT) }
            .exceptionOrNull()?.message)
        assertEquals("导入的文件不存在。", runCatching { store.copyImportedFile(Uri.fromFile(File(context.cacheDir, "gone.mp3")), DraftPayloadKind.AUDIO) }
            .exceptionOrNull()?.message)
    }
}
