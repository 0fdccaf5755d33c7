package com.melratix.xhnfc.ui

import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.widget.VideoView
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.melratix.xhnfc.data.StoredMediaFile
import com.melratix.xhnfc.model.DraftPayloadKind

@Composable
internal fun MediaPreviewDialog(media: StoredMediaFile, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("关闭") }
        },
        title = { Text(media.displayName, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        text = {
            when (media.kind) {
                DraftPayloadKind.PICTURE -> PicturePreview(media)
                DraftPayloadKind.VIDEO -> VideoPreview(media)
                DraftPayloadKind.AUDIO -> AudioPreview(media)
                else -> MediaPreviewMessage("暂不支持预览该文件")
            }
        },
    )
}

@Composable
private fun PicturePreview(media: StoredMediaFile) {
    val bitmap = remember(media.file) {
        runCatching { media.file.inputStream().buffered().use(BitmapFactory::decodeStream) }.getOrNull()
    }
    if (bitmap == null) {
        MediaPreviewMessage("图片无法解码")
        return
    }
    Image(
        bitmap = bitmap.asImageBitmap(),
        contentDescription = media.displayName,
        modifier = Modifier
            .heightIn(max = 420.dp)
            .aspectRatio(bitmap.width.toFloat() / bitmap.height.coerceAtLeast(1)),
        contentScale = ContentScale.Fit,
    )
}

@Composable
private fun VideoPreview(media: StoredMediaFile) {
    AndroidView(
        factory = { context ->
            VideoView(context).apply {
                setVideoURI(media.fileUri)
                setOnPreparedListener { start() }
            }
        },
        modifier = Modifier.fillMaxWidth().heightIn(min = 200.dp, max = 420.dp),
        onRelease = { view -> view.stopPlayback() },
    )
}

@Composable
private fun AudioPreview(media: StoredMediaFile) {
    var player by remember(media.file) { mutableStateOf<MediaPlayer?>(null) }
    var failed by remember(media.file) { mutableStateOf(false) }
    // The player is released when the dialog closes or the file changes.
    DisposableEffect(media.file) {
        onDispose {
            player?.release()
            player = null
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(
            onClick = {
                val current = player
                if (current != null) {
                    current.release()
                    player = null
                } else {
                    val created = MediaPlayer()
                    player = runCatching {
                        created.setDataSource(media.file.absolutePath)
                        created.setOnCompletionListener { finished ->
                            finished.release()
                            player = null
                        }
                        created.prepare()
                        created.start()
                        created
                    }.onFailure { created.release() }.getOrNull()
                    failed = player == null
                }
            },
        ) {
            Icon(
                if (player != null) Icons.Rounded.Stop else Icons.Rounded.PlayArrow,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.width(6.dp))
            Text(if (player != null) "停止" else "播放")
        }
        if (failed) {
            MediaPreviewMessage("音频无法播放")
        }
    }
}

@Composable
private fun MediaPreviewMessage(message: String) {
    Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
}
