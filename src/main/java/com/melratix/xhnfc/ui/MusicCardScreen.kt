package com.melratix.xhnfc.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.melratix.xhnfc.R
import com.melratix.xhnfc.model.MusicCardPlatform

@Composable
internal fun MusicCardScreen(viewModel: NfcViewModel, uiState: NfcUiState, modifier: Modifier = Modifier) {
    val draft = uiState.musicDraft
    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SectionTitle("音乐卡", "粘贴音乐分享链接，解析后写入标签，碰一碰即可打开歌曲")
        OutlinedTextField(
            value = draft.primaryValue,
            onValueChange = { value -> viewModel.updateMusicDraft { it.copy(primaryValue = value) } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("音乐分享链接") },
            minLines = 2,
        )
        OutlinedButton(
            onClick = { viewModel.parseMusicCardLink() },
            enabled = !uiState.isParsingMusicCard,
            modifier = Modifier.fillMaxWidth(),
        ) {
            if (uiState.isParsingMusicCard) {
                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                Text("  正在解析…")
            } else {
                Text("解析")
            }
        }
        uiState.musicCardParseMessage?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        }
        val platform = draft.musicCardPlatform
        if (draft.musicCardTitle.isNotEmpty() || platform != null) {
            Card(Modifier.fillMaxWidth()) {
                Row(
                    modifier = Modifier.padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (platform != null) {
                        Image(
                            painter = painterResource(platform.iconRes),
                            contentDescription = platform.title,
                            modifier = Modifier.size(44.dp),
                        )
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(draft.musicCardTitle.ifEmpty { "未知歌曲" }, style = MaterialTheme.typography.titleMedium)
                        Text(
                            text = listOfNotNull(draft.musicCardArtist.ifEmpty { null }, platform?.title).joinToString(" · "),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        if (draft.artworkUrlString.isNotBlank()) {
                            Text(
                                text = "封面：${draft.artworkUrlString}",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        }
        OutlinedTextField(
            value = draft.secondaryValue,
            onValueChange = { value -> viewModel.updateMusicDraft { it.copy(secondaryValue = value) } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Scheme 链接") },
            singleLine = true,
        )
        Button(onClick = viewModel::beginWriteMusicCard, modifier = Modifier.fillMaxWidth()) {
            Text("写入音乐卡")
        }
    }
}

private val MusicCardPlatform.iconRes: Int
    get() = when (this) {
        MusicCardPlatform.QQ_MUSIC -> R.drawable.music_platform_qq_music
        MusicCardPlatform.NETEASE_CLOUD -> R.drawable.music_platform_netease_cloud
        MusicCardPlatform.KUGOU -> R.drawable.music_platform_kugou
        MusicCardPlatform.QISHUI -> R.drawable.music_platform_qishui
        MusicCardPlatform.APPLE_MUSIC -> R.drawable.music_platform_apple_music
        MusicCardPlatform.KUGOU_YOUTH -> R.drawable.music_platform_kugou_youth
    }
