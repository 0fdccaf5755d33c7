package com.melratix.xhnfc.ui

import com.melratix.xhnfc.data.LocalMediaStore
import com.melratix.xhnfc.data.StoredMediaFile
import com.melratix.xhnfc.model.DraftPayloadKind
import com.melratix.xhnfc.model.WriteDraft
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private fun resolveEmbeddedMedia(
	localMediaStore: LocalMediaStore,
	draft: WriteDraft
): StoredMediaFile? {
	// Any exception while resolving the embedded URL becomes null rather than propagating.
	return runCatching {
		localMediaStore.resolveEmbeddedUrlString(draft.primaryValue)
	}.getOrNull()
}

private suspend fun storeDraftAudio(
	localMediaStore: LocalMediaStore,
	onDraftChange: ((WriteDraft) -> WriteDraft) -> Unit,
	sourceFile: File
) {
	// The copy and the source deletion both run on the IO dispatcher.
	val fileResult = withContext(Dispatchers.IO) {
		runCatching {
			localMediaStore.copyFile(sourceFile, DraftPayloadKind.AUDIO)
		}.also {
			// The source file is removed whether or not the copy succeeded
			sourceFile.delete()
		}
	}
	// A failed copy leaves the draft unchanged.
	fileResult.onSuccess {
		applyStoredMedia(onDraftChange, it)
	}
}
