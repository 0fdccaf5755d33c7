/*
 * Builds the write tab: a chip row picks one of three sections, and each section fills a lazy list
 * with its own panel. The custom section edits a WriteDraft held by NfcViewModel. Every edit is
 * sent back as a draft-to-draft transform, and the screen redraws from the new uiState. The media
 * editor adds file import, camera capture and microphone recording. Each of these copies the
 * result into LocalMediaStore on the IO dispatcher and then writes the stored file's embedded URL
 * and MIME type into the draft. The batch and format sections, and their confirmation dialogs,
 * only show flags and counters from uiState and send button presses to the view model.
 */
package com.melratix.xhnfc.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.melratix.xhnfc.data.LocalMediaStore
import com.melratix.xhnfc.data.StoredMediaFile
import com.melratix.xhnfc.model.DraftPayloadKind
import com.melratix.xhnfc.model.ScanRecord
import com.melratix.xhnfc.model.WiFiAuthType
import com.melratix.xhnfc.model.WiFiCryptType
import com.melratix.xhnfc.model.WriteDraft
import com.melratix.xhnfc.model.XiaomiDeviceType
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Chooses the visible section from uiState.writeSection. The two confirmation dialogs are drawn
 * outside the LazyColumn, so they can appear whichever section is shown, as long as their uiState
 * flag is set.
 */
@Composable
internal fun WriteScreen(viewModel: NfcViewModel, uiState: NfcUiState, modifier: Modifier = Modifier) {
    // Keyed on viewModel, so the same setter instance survives recompositions and changes only if
    // a different view model is passed in.
    val onSectionChange = remember(viewModel) { writeSectionSetter(viewModel) }
    // Local copy of the selected payload kind. The chip row reads this copy rather than the draft,
    // so the tapped chip is highlighted before the view model publishes the new draft.
    val editorKind = remember { mutableStateOf(uiState.writeDraft.kind) }
    // Re-syncs the local kind whenever the draft's kind changes from outside, for example when a
    // history record is copied into the editor, so the chips never stay on a stale kind.
    LaunchedEffect(uiState.writeDraft.kind) { editorKind.value = uiState.writeDraft.kind }
    val history = uiState.scanHistory
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            ChoiceChips(
                options = WriteSection.entries,
                selected = uiState.writeSection,
                label = ::writeSectionTitle,
                onSelect = onSectionChange,
                modifier = Modifier.padding(horizontal = 20.dp),
            )
        }
        when (uiState.writeSection) {
            WriteSection.CUSTOM -> {
                item { CustomWritePanel(viewModel, uiState.writeDraft, editorKind) }
                // The heading and the copy list are added only when there is at least one scan
                // record, so an empty history shows just the editor.
                if (history.isNotEmpty()) {
                    item {
                        Text(
                            text = "从读取记录复制",
                            modifier = Modifier.padding(horizontal = 20.dp),
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }
                    // One row per history entry, looked up by index. Each item's key is the record
                    // id, which keeps a row's state attached to its record when the list shifts.
                    items(
                        count = history.size,
                        key = ItemKeyLookup({ (it as ScanRecord).id }, history),
                        contentType = ContentTypeLookup(NoContentType, history),
                    ) { index ->
                        WriteHistoryItem(this, index, history, viewModel, editorKind)
                    }
                }
            }
            WriteSection.BATCH -> item { BatchWritePanel(viewModel, uiState) }
            WriteSection.FORMAT -> item {
                Text(
                    text = "将需要清空的 NFC 标签贴近手机背面，确认后会清除标签中的全部内容。",
                    modifier = Modifier.padding(horizontal = 20.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
    // The overwrite prompt quotes the link already on the tag. A null link shows as an empty line
    // instead of the text "null".
    if (uiState.batchOverwriteVisible) {
        ConfirmDialog(
            title = "覆盖标签内容？",
            text = "标签中已有链接：\n${uiState.batchOverwriteExistingLink.orEmpty()}\n是否覆盖为当前链接？",
            confirmLabel = "覆盖",
            onConfirm = viewModel::confirmBatchOverwrite,
            onDismiss = viewModel::dismissBatchOverwrite,
        )
    }
    // Shown only after a tag has been detected in the format section. Confirming clears that
    // pending tag, and dismissing leaves it untouched.
    if (uiState.formatConfirmVisible) {
        ConfirmDialog(
            title = "清空标签？",
            text = "已检测到标签，确认后将清除其中的全部内容，此操作无法撤销。",
            confirmLabel = "清空",
            onConfirm = viewModel::confirmClearPendingTag,
            onDismiss = viewModel::dismissFormatConfirm,
        )
    }
}

/**
 * Written as an exhaustive when over the section entries, so adding a new section will not compile
 * until it has a title here.
 */
private fun writeSectionTitle(section: WriteSection): String = when (section) {
    WriteSection.CUSTOM -> "自定义写入"
    WriteSection.BATCH -> "批量写入"
    WriteSection.FORMAT -> "清空标签"
}

/**
 * Tapping outside the dialog or pressing back calls the same onDismiss as the cancel button, so
 * each way of closing counts as a refusal.
 */
@Composable
private fun ConfirmDialog(title: String, text: String, confirmLabel: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmLabel) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/**
 * Generic single-choice row. A chip is highlighted when its option equals selected, so if selected
 * is not among options, no chip is highlighted. The row scrolls sideways, so long option lists are
 * not clipped.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun <T> ChoiceChips(
    options: List<T>,
    selected: T,
    label: (T) -> String,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        options.forEach { option ->
            FilterChip(
                selected = option == selected,
                onClick = { onSelect(option) },
                label = { Text(label(option)) },
            )
        }
    }
}

/**
 * Thin wrapper that keeps every draft input full width. Multi-line fields start at three visible
 * lines, and password fields are masked.
 */
@Composable
private fun DraftField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
    isPassword: Boolean = false,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = singleLine,
        minLines = if (singleLine) 1 else 3,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
    )
}

/**
 * Draws only the inputs that belong to draft.kind. Each input maps onto one of the draft's generic
 * slots, primary to quaternary, so the same slot means different things per kind. For example,
 * secondaryValue is the email subject, the SMS body, the Wi-Fi password or the vCard email.
 */
@Composable
private fun CustomWritePanel(viewModel: NfcViewModel, draft: WriteDraft, editorKind: MutableState<DraftPayloadKind>) {
    // Edits are passed as functions that transform a draft, not as finished drafts built from this
    // composition's draft value.
    val onDraftChange: ((WriteDraft) -> WriteDraft) -> Unit = remember(viewModel) { viewModel::updateWriteDraft }
    // Turns a copy-style setter into a text callback. For example, edit { copy(title = it) }
    // receiving "abc" sends onDraftChange { it.copy(title = "abc") }.
    fun edit(transform: WriteDraft.(String) -> WriteDraft): (String) -> Unit = { value -> onDraftChange { it.transform(value) } }
    Column(
        modifier = Modifier.padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Picking a kind updates the local highlight first, then asks the view model to switch the
        // draft's kind.
        ChoiceChips(
            options = DraftPayloadKind.writeKinds,
            selected = editorKind.value,
            label = { it.title },
            onSelect = { kind ->
                editorKind.value = kind
                viewModel.selectWriteKind(kind)
            },
        )
        DraftField("标题（可选）", draft.title, edit { copy(title = it) })
        // The field set follows draft.kind, not the local chip state, so the form changes only
        // once the view model has switched the draft.
        when (draft.kind) {
            DraftPayloadKind.TEXT -> DraftField("文本内容", draft.primaryValue, edit { copy(primaryValue = it) }, singleLine = false)
            DraftPayloadKind.URL -> DraftField("网址", draft.primaryValue, edit { copy(primaryValue = it) }, KeyboardType.Uri)
            DraftPayloadKind.PHONE -> DraftField("电话号码", draft.primaryValue, edit { copy(primaryValue = it) }, KeyboardType.Phone)
            DraftPayloadKind.ALIPAY_COLLECTION -> DraftField("支付宝收款码链接", draft.primaryValue, edit { copy(primaryValue = it) }, KeyboardType.Uri)
            DraftPayloadKind.OPEN_APP -> {
                DraftField("应用包名", draft.primaryValue, edit { copy(primaryValue = it) })
                // A picked app always replaces the package name, but its label becomes the title
                // only when the title is blank, so a title the user typed is kept.
                AppPickerButton { app -> onDraftChange { it.copy(primaryValue = app.packageName, title = it.title.ifBlank { app.label }) } }
            }
            DraftPayloadKind.CUSTOM_SCHEME -> {
                DraftField("Scheme 链接", draft.primaryValue, edit { copy(primaryValue = it) }, KeyboardType.Uri)
                DraftField("MIME 类型（可选）", draft.mimeType, edit { copy(mimeType = it) })
            }
            DraftPayloadKind.EMAIL -> {
                DraftField("邮箱地址", draft.primaryValue, edit { copy(primaryValue = it) }, KeyboardType.Email)
                DraftField("主题", draft.secondaryValue, edit { copy(secondaryValue = it) })
                DraftField("正文", draft.tertiaryValue, edit { copy(tertiaryValue = it) }, singleLine = false)
            }
            DraftPayloadKind.SMS -> {
                DraftField("手机号码", draft.primaryValue, edit { copy(primaryValue = it) }, KeyboardType.Phone)
                DraftField("短信内容", draft.secondaryValue, edit { copy(secondaryValue = it) }, singleLine = false)
            }
            DraftPayloadKind.WIFI -> {
                DraftField("Wi-Fi 名称（SSID）", draft.primaryValue, edit { copy(primaryValue = it) })
                // Choosing a scanned network fills the SSID, auth and encryption slots in one
                // transform. The password slot is left as it was.
                WifiPickerButton(draft.primaryValue) { network ->
                    onDraftChange {
                        it.copy(
                            primaryValue = network.ssid,
                            tertiaryValue = network.auth.rawValue,
                            quaternaryValue = network.crypt.rawValue,
                        )
                    }
                }
                DraftField("密码", draft.secondaryValue, edit { copy(secondaryValue = it) }, KeyboardType.Password, isPassword = true)
                // The stored raw string is turned back into an enum only to decide which chip to
                // highlight. Tapping a chip stores that entry's rawValue in tertiaryValue.
                ChoiceChips(
                    options = WiFiAuthType.entries,
                    selected = WiFiAuthType.fromRawValue(draft.tertiaryValue),
                    label = { it.title },
                    onSelect = { auth -> onDraftChange { it.copy(tertiaryValue = auth.rawValue) } },
                )
                ChoiceChips(
                    options = WiFiCryptType.entries,
                    selected = WiFiCryptType.fromRawValue(draft.quaternaryValue),
                    label = { it.title },
                    onSelect = { crypt -> onDraftChange { it.copy(quaternaryValue = crypt.rawValue) } },
                )
            }
            DraftPayloadKind.VCARD -> {
                DraftField("姓名", draft.personName, edit { copy(personName = it) })
                DraftField("公司", draft.organization, edit { copy(organization = it) })
                DraftField("电话", draft.primaryValue, edit { copy(primaryValue = it) }, KeyboardType.Phone)
                DraftField("邮箱", draft.secondaryValue, edit { copy(secondaryValue = it) }, KeyboardType.Email)
                DraftField("网址", draft.tertiaryValue, edit { copy(tertiaryValue = it) }, KeyboardType.Uri)
                DraftField("备注", draft.notes, edit { copy(notes = it) }, singleLine = false)
            }
            DraftPayloadKind.BLUETOOTH -> {
                DraftField("蓝牙 MAC 地址", draft.primaryValue, edit { copy(primaryValue = it) })
                // The plain Bluetooth picker fills only the MAC address slot from the chosen
                // device.
                BluetoothPickerButton(secondAction = false) { device -> onDraftChange { it.copy(primaryValue = device.address) } }
            }
            DraftPayloadKind.XIAOMI_HANDOFF -> {
                DraftField("设备 MAC 地址", draft.primaryValue, edit { copy(primaryValue = it) })
                // Same address fill as the Bluetooth kind but with secondAction set. The device
                // type is kept separately in secondaryValue through the chips below.
                BluetoothPickerButton(secondAction = true) { device -> onDraftChange { it.copy(primaryValue = device.address) } }
                ChoiceChips(
                    options = XiaomiDeviceType.entries,
                    selected = XiaomiDeviceType.fromRawValue(draft.secondaryValue),
                    label = { it.title },
                    onSelect = { type -> onDraftChange { it.copy(secondaryValue = type.rawValue) } },
                )
                // The switch writes isEnabled straight into the draft through a transform.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("启用碰一碰", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                    Switch(checked = draft.isEnabled, onCheckedChange = { enabled -> onDraftChange { it.copy(isEnabled = enabled) } })
                }
            }
            // All three media kinds share one editor. It branches on draft.kind for the capture
            // button.
            DraftPayloadKind.PICTURE,
            DraftPayloadKind.VIDEO,
            DraftPayloadKind.AUDIO -> MediaEditor(draft, onDraftChange)
            // Music cards have no editable fields here, so only the title and the action button
            // are shown.
            DraftPayloadKind.MUSIC_CARD -> Unit
        }
        // The button label comes from the kind's actionTitle. The write itself starts in the view
        // model, which uses the draft it holds.
        Button(onClick = viewModel::beginWrite, modifier = Modifier.fillMaxWidth()) {
            Text(draft.kind.actionTitle)
        }
    }
}

/**
 * Holds the capture state that must survive recomposition: the pending video URI and the active
 * recorder with its temp file. The draft only ever receives the final embedded URL and MIME type.
 */
@Composable
private fun MediaEditor(draft: WriteDraft, onDraftChange: ((WriteDraft) -> WriteDraft) -> Unit) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val mediaStore = remember(context) { LocalMediaStore(context.applicationContext) }
    // Launchers are registered once, so their callbacks would otherwise see the kind from the
    // first composition. This keeps the import callback on the current kind.
    val kind by rememberUpdatedState(draft.kind)
    // CaptureVideo reports only a success flag, so the target URI is stored here before launch and
    // read back in the result callback.
    val captureUri = remember { mutableStateOf<Uri?>(null) }
    val recording = remember { mutableStateOf<Pair<MediaRecorder, File>?>(null) }
    // Copies the content on the IO dispatcher and applies the result to the draft only on success.
    // A failed copy leaves the draft unchanged and shows no error.
    fun importUri(uri: Uri, mediaKind: DraftPayloadKind) {
        coroutineScope.launch {
            withContext(Dispatchers.IO) { copyImportedMediaResult(mediaStore, uri, mediaKind) }
                .onSuccess { applyStoredMedia(onDraftChange, it) }
        }
    }
    // A null URI means the picker was cancelled, so nothing is imported.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) importUri(uri, kind)
    }
    // TakePicturePreview returns a bitmap, or null if cancelled. Storing it runs in this
    // composable's scope.
    val pictureLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        if (bitmap != null) coroutineScope.launch { storeTakenPicture(mediaStore, bitmap, onDraftChange) }
    }
    val videoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CaptureVideo()) { saved ->
        val uri = captureUri.value
        // The video is imported only when the camera reports it saved and a capture URI was
        // actually created.
        if (saved && uri != null) importUri(uri, DraftPayloadKind.VIDEO)
    }
    // Once permission is granted, recording starts at once. If setup fails, startAudioRecording
    // returns null and the button shows the start label again.
    val audioPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) recording.value = startAudioRecording(context)
    }
    // Releases a recorder that is still running when the editor leaves composition, so the
    // microphone is freed.
    DisposableEffect(Unit) { onDispose { recording.value?.first?.release() } }

    DraftField("媒体链接", draft.primaryValue, { value -> onDraftChange { it.copy(primaryValue = value) } })
    // Keyed on the link text, so the store lookup runs again only when the link changes, not on
    // every recomposition.
    val embedded = remember(draft.primaryValue) {
        if (LocalMediaStore.isEmbeddedUrlString(draft.primaryValue)) resolveEmbeddedMedia(mediaStore, draft) else null
    }
    if (embedded != null) {
        Text(
            text = "已保存：${embedded.displayName}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Kinds without a default media MIME type open the picker for any file type.
        OutlinedButton(onClick = { importLauncher.launch(draft.kind.defaultMediaMimeType ?: "*/*") }) { Text("导入文件") }
        when (draft.kind) {
            DraftPayloadKind.PICTURE -> OutlinedButton(onClick = { pictureLauncher.launch(null) }) { Text("拍照") }
            DraftPayloadKind.VIDEO -> OutlinedButton(onClick = {
                runCatching { mediaStore.createTempCaptureUri(DraftPayloadKind.VIDEO) }.onSuccess {
                    captureUri.value = it
                    videoLauncher.launch(it)
                }
            }) { Text("录像") }
            else -> {
                // Snapshot of the recorder taken at composition. The click decides between stop
                // and start from this value.
                val active = recording.value
                OutlinedButton(onClick = {
                    if (active != null) {
                        // Cleared first, so the button switches back to the start label even if
                        // stopping fails.
                        recording.value = null
                        // MediaRecorder.stop throws if no valid audio was recorded, for example
                        // when stopped right after starting. The recorder is released in both
                        // cases, and the file is kept only when the stop succeeded.
                        val stopped = runCatching { active.first.stop() }.isSuccess
                        active.first.release()
                        if (stopped) coroutineScope.launch { storeDraftAudio(mediaStore, onDraftChange, active.second) } else active.second.delete()
                    } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        recording.value = startAudioRecording(context)
                    } else {
                        // Without the permission, the request launcher starts recording from its
                        // callback once access is granted.
                        audioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                    }
                }) { Text(if (active != null) "停止录音" else "录音") }
            }
        }
    }
}

/**
 * The setters follow the order MediaRecorder requires: source, output format, encoder, output
 * file, then prepare and start. Any failure in that chain releases the recorder, deletes the temp
 * file and returns null. A failure creating the temp file is thrown before this handling and
 * reaches the caller.
 */
@Suppress("DEPRECATION")
private fun startAudioRecording(context: Context): Pair<MediaRecorder, File>? {
    val file = File.createTempFile("record-", ".m4a", context.cacheDir)
    // The Context constructor exists only from Android S. Older versions use the deprecated
    // no-argument form, which is why the deprecation warning is suppressed.
    val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
    return runCatching {
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        recorder.setOutputFile(file.absolutePath)
        recorder.prepare()
        recorder.start()
        recorder to file
    }.onFailure {
        recorder.release()
        file.delete()
    }.getOrNull()
}

/**
 * Points the draft at the stored copy through its embedded URL and takes over the stored file's
 * MIME type. The draft's other slots are left as they were.
 */
internal fun applyStoredMedia(onDraftChange: ((WriteDraft) -> WriteDraft) -> Unit, stored: StoredMediaFile) {
    onDraftChange { it.copy(primaryValue = stored.embeddedUrlString, mimeType = stored.mimeType) }
}

/**
 * Used only to label an already embedded link with its display name. A null result hides that
 * label.
 */
private fun resolveEmbeddedMedia(
	localMediaStore: LocalMediaStore,
	draft: WriteDraft
): StoredMediaFile? {
	// Any exception while resolving the embedded URL becomes null rather than propagating.
	return runCatching {
		localMediaStore.resolveEmbeddedUrlString(draft.primaryValue)
	}.getOrNull()
}

/**
 * Called only after the recorder stopped cleanly. The draft update runs back in the caller's
 * coroutine context, after the IO block returns.
 */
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

/**
 * The whole card is the click target for onCopy. The headline is cut to one line and the detail to
 * two, so long records keep a fixed height.
 */
@Composable
internal fun HistoryCopyCard(record: ScanRecord, onCopy: () -> Unit, modifier: Modifier = Modifier) {
    Card(onClick = onCopy, modifier = modifier.fillMaxWidth()) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(record.headline, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    text = record.detail,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Icon(Icons.Rounded.ContentCopy, contentDescription = "复制到编辑器")
        }
    }
}

/**
 * Shows the batch input and its progress. Edits to the link text and the start press both go
 * straight to the view model.
 */
@Composable
private fun BatchWritePanel(viewModel: NfcViewModel, uiState: NfcUiState) {
    val onLinksChange = remember(viewModel) { batchLinksTextUpdater(viewModel) }
    val onStart = remember(viewModel) { batchWriteStarter(viewModel) }
    Column(
        modifier = Modifier.padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = "每行一个链接，依次贴近多张标签写入；已写有当前链接的标签会自动跳过。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        OutlinedTextField(
            value = uiState.batchLinksText,
            onValueChange = onLinksChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("批量链接") },
            minLines = 5,
        )
        Button(onClick = onStart, modifier = Modifier.fillMaxWidth()) { Text("开始批量写入") }
        if (uiState.batchProgressVisible) {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("已完成 ${uiState.batchCompletedCount} / ${uiState.batchSessionTotal}", style = MaterialTheme.typography.titleMedium)
                    // Guarded so a zero total shows an empty bar instead of dividing by zero. For
                    // example, 3 of 5 completed gives 0.6.
                    LinearProgressIndicator(
                        progress = { if (uiState.batchSessionTotal > 0) uiState.batchCompletedCount.toFloat() / uiState.batchSessionTotal else 0f },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // The standby hint line is drawn only when the hint text is non-empty.
                    if (uiState.batchStandbyHint.isNotEmpty()) {
                        Text(uiState.batchStandbyHint, style = MaterialTheme.typography.bodyMedium)
                    }
                    // Closes the progress card through the view model.
                    TextButton(onClick = viewModel::dismissBatchProgress, modifier = Modifier.align(Alignment.End)) { Text("结束") }
                }
            }
        }
    }
}
