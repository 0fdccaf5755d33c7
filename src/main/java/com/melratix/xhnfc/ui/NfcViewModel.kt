/*
 * Holds the NFC screen state and decides what each discovered tag does. User actions arm a
 * PendingAction. onTagDiscovered takes that action, or a fallback read on the READ tab.
 * performTagAction then runs NfcTagProcessor on the IO dispatcher and applies the result on Main.
 * isHandlingTag lets only one tag action run at a time, and separate tag-id debouncers drop repeat
 * taps within three seconds. Format and batch-overwrite flows park the tag and wait for a confirm
 * call. Scan history, batch link text and the privacy acceptance are kept through AppStorage.
 */
package com.melratix.xhnfc.ui

import android.app.Application
import android.nfc.NdefRecord
import android.nfc.Tag
import android.nfc.tech.Ndef
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.melratix.xhnfc.data.AppStorage
import com.melratix.xhnfc.data.LocalMediaStore
import com.melratix.xhnfc.model.DraftPayloadKind
import com.melratix.xhnfc.model.MusicCardParseResult
import com.melratix.xhnfc.model.ReadMode
import com.melratix.xhnfc.model.ScanRecord
import com.melratix.xhnfc.model.SessionStatus
import com.melratix.xhnfc.model.WriteDraft
import com.melratix.xhnfc.music.MusicCardParser
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The parser defaults to a new MusicCardParser. factory passes only the storage, so the view
 * models it creates use that default.
 */
class NfcViewModel(
    private val storage: AppStorage,
    private val musicCardParser: MusicCardParser = MusicCardParser(),
) : ViewModel() {
    /**
     * Initial state is loaded from storage once, at construction: saved history, the batch text
     * and the privacy flag. The privacy flag also decides whether the agreement dialog starts
     * open.
     */
    private val uiStateHolder = storage.isPrivacyAgreementAccepted().let { privacyAgreementAccepted ->
        mutableStateOf(
            NfcUiState(
                scanHistory = storage.loadScanHistory(),
                batchLinksText = storage.loadBatchLinksText(),
                privacyAgreementAccepted = privacyAgreementAccepted,
                showPrivacyAgreementDialog = !privacyAgreementAccepted,
            )
        )
    }
    /**
     * Backed by Compose state, so each assignment publishes a new NfcUiState to readers. Only this
     * class can assign it, and every assignment is a copy of the current value.
     */
    var uiState: NfcUiState
        get() = uiStateHolder.value
        private set(value) { uiStateHolder.value = value }
    /**
     * Guard that keeps tag operations from overlapping. It is taken with compareAndSet(false,
     * true) before any work. It is released on each early return and when the launched job
     * completes.
     */
    private val isHandlingTag = AtomicBoolean(false)

    /**
     * Tag id and time of the last accepted read, used by shouldIgnoreDuplicateRead.
     */
    private var lastReadTagSignature: String? = null
    private var lastReadAtMillis: Long = 0L
    /**
     * Tag held while the format confirm dialog is open. confirmClearPendingTag consumes it.
     */
    private var pendingFormatTag: Tag? = null
    /**
     * Format prompts and batch writes keep their own debounce state, so a tap counted for one
     * purpose does not suppress another.
     */
    private var lastFormatTagSignature: String? = null
    private var lastFormatAtMillis: Long = 0L
    private var lastBatchTagSignature: String? = null
    private var lastBatchAtMillis: Long = 0L
    /**
     * Tag held while the batch overwrite dialog is open. confirmBatchOverwrite writes to it.
     */
    private var pendingBatchOverwriteTag: Tag? = null

    /**
     * What the next tag triggers. Read, Write, Clear and AccessRead are one-shot and reset to None
     * after they run. BatchWrite stays armed and is moved to the next link by
     * applyBatchWriteSuccess.
     */
    private var pendingAction: PendingAction = PendingAction.None

    /**
     * Leaving a screen drops its armed work. Parked format and overwrite tags always go. A batch
     * write goes when leaving WRITE and an access read when leaving ACCESS. Access status returns
     * to Idle only in that last case.
     */
    fun selectTab(tab: MainTab) {
        pendingFormatTag = null
        pendingBatchOverwriteTag = null
        val leavingAccessRead = tab != MainTab.ACCESS && pendingAction is PendingAction.AccessRead
        if (tab != MainTab.WRITE && pendingAction is PendingAction.BatchWrite) {
            pendingAction = PendingAction.None
        }
        if (leavingAccessRead) {
            pendingAction = PendingAction.None
        }

        uiState = uiState.copy(
            selectedTab = tab,
            formatConfirmVisible = false,
            batchOverwriteVisible = false,
            batchOverwriteExistingLink = null,
            accessCardStatus = if (leavingAccessRead) SessionStatus.Idle else uiState.accessCardStatus,
            batchProgressVisible = if (tab == MainTab.WRITE) uiState.batchProgressVisible else false,
        )
        // Arms a read when the new tab is READ, or drops an armed read when it is not.
        syncReadStandby()
    }

    fun setReadMode(mode: ReadMode) {
        uiState = uiState.copy(
            selectedReadMode = mode,
        )
        // Re-arms the read so the next tag uses the new mode, or shows the mode's unsupported
        // message.
        syncReadStandby()
    }

    fun setNfcState(hasNfc: Boolean, enabled: Boolean) {
        uiState = uiState.copy(nfcSupported = hasNfc, nfcEnabled = enabled)
        // NFC turning off or on disarms or re-arms the read accordingly.
        syncReadStandby()
    }

    fun showHistory(recordId: String? = null) {
        uiState = uiState.copy(
            showHistoryPage = true,
            selectedHistoryRecordId = recordId,
        )
    }

    fun closeHistory() {
        uiState = uiState.copy(
            showHistoryPage = false,
            selectedHistoryRecordId = null,
        )
    }

    fun consumePendingPreviewMediaUrl(url: String) {
        // Clears only when url matches, so a newer URL set by a later read is not lost.
        if (uiState.pendingPreviewMediaUrl == url) {
            uiState = uiState.copy(pendingPreviewMediaUrl = null)
        }
    }

    fun showPrivacyAgreement() {
        uiState = uiState.copy(showPrivacyAgreementDialog = true)
    }

    fun dismissPrivacyAgreement() {
        // Before acceptance the dialog cannot be dismissed, and the call is ignored.
        if (uiState.privacyAgreementAccepted) {
            uiState = uiState.copy(showPrivacyAgreementDialog = false)
        }
    }

    fun acceptPrivacyAgreement() {
        // Persists first, then updates state, then arms the read if the READ tab is showing.
        storage.savePrivacyAgreementAccepted()
        uiState = uiState.copy(
            privacyAgreementAccepted = true,
            showPrivacyAgreementDialog = false,
        )
        syncReadStandby()
    }

    fun openHistoryRecord(recordId: String) {
        uiState = uiState.copy(selectedHistoryRecordId = recordId)
    }

    fun backToHistoryList() {
        uiState = uiState.copy(selectedHistoryRecordId = null)
    }

    fun clearHistory() {
        // Clears stored history and closes any open record. showHistoryPage is left as it is.
        storage.clearScanHistory()
        uiState = uiState.copy(
            scanHistory = emptyList(),
            selectedHistoryRecordId = null,
        )
    }

    /**
     * Works like selectTab for write sections: parked tags are dropped and a batch write is
     * cancelled when leaving BATCH. Status resets to Idle on FORMAT. On BATCH it also resets
     * unless a batch session is still showing progress. Other sections keep the current status.
     */
    fun setWriteSection(section: WriteSection) {
        pendingFormatTag = null
        pendingBatchOverwriteTag = null
        if (section != WriteSection.BATCH && pendingAction is PendingAction.BatchWrite) {
            pendingAction = PendingAction.None
        }
        uiState = uiState.copy(
            writeSection = section,
            formatConfirmVisible = false,
            batchOverwriteVisible = false,
            batchOverwriteExistingLink = null,
            batchProgressVisible = if (section == WriteSection.BATCH) uiState.batchProgressVisible else false,
            status = when (section) {
                WriteSection.FORMAT -> SessionStatus.Idle
                WriteSection.BATCH -> if (uiState.batchProgressVisible) uiState.status else SessionStatus.Idle
                else -> uiState.status
            },
        )
    }

    /**
     * A MUSIC_CARD kind opens the MUSIC tab and any other kind opens WRITE. Either way, a fresh
     * draft for the kind replaces writeDraft and the section becomes CUSTOM.
     */
    fun selectWriteKind(kind: DraftPayloadKind) {
        uiState = uiState.copy(
            selectedTab = if (kind == DraftPayloadKind.MUSIC_CARD) MainTab.MUSIC else MainTab.WRITE,
            writeSection = WriteSection.CUSTOM,
            writeDraft = WriteDraft.forKind(kind),
        )
    }

    fun useHistoryRecordForWrite(record: ScanRecord) {
        val draft = record.toDraft()
        // Music-card records go to musicDraft on the MUSIC tab and leave writeSection alone. All
        // other records replace writeDraft in the CUSTOM section.
        if (draft.kind == DraftPayloadKind.MUSIC_CARD) {
            uiState = uiState.copy(
                selectedTab = MainTab.MUSIC,
                musicDraft = draft,
            )
            return
        }
        uiState = uiState.copy(
            selectedTab = MainTab.WRITE,
            writeSection = WriteSection.CUSTOM,
            writeDraft = draft,
        )
    }

    fun updateWriteDraft(transform: (WriteDraft) -> WriteDraft) {
        uiState = uiState.copy(writeDraft = transform(uiState.writeDraft))
    }

    /**
     * Any edit clears the last parse message.
     */
    fun updateMusicDraft(transform: (WriteDraft) -> WriteDraft) {
        uiState = uiState.copy(
            musicDraft = transform(uiState.musicDraft),
            musicCardParseMessage = null,
        )
    }

    fun parseMusicCardLink(rawInput: String? = null) {
        // A non-empty trimmed argument wins. Null or whitespace-only input falls back to the
        // draft's stored source value, so parseMusicCardLink("  ") parses musicCardSourceValue.
        val input = rawInput?.trim().orEmpty().ifEmpty { uiState.musicDraft.musicCardSourceValue }
        if (input.isBlank()) {
            uiState = uiState.copy(musicCardParseMessage = "请先粘贴音乐分享链接。")
            return
        }
        // isParsingMusicCard stays true until the launched job applies a success or a failure.
        uiState = uiState.copy(
            isParsingMusicCard = true,
            musicCardParseMessage = null,
        )

        // Parsing runs on IO. runCatching turns any thrown error into the failure message, and
        // both outcomes are applied on Main.
        viewModelScope.launch(Dispatchers.IO) {
            val result = runCatching { musicCardParser.parse(input) }
            withContext(Dispatchers.Main) {
                result.fold(
                    onSuccess = { music ->
                        applyMusicCardParseResult(music)
                    },
                    onFailure = { error ->
                        uiState = uiState.copy(
                            isParsingMusicCard = false,
                            musicCardParseMessage = "解析失败：${error.message ?: "请检查链接后重试。"}",
                        )
                    },
                )
            }
        }
    }

    fun beginRead() {
        if (!requirePrivacyAgreement()) return
        val currentState = uiState
        // An unsupported mode fails at once without arming anything. Otherwise the read is armed
        // and the READ tab shows Scanning.
        val unsupportedReason = currentState.selectedReadMode.unsupportedMessage
        if (unsupportedReason != null) {
            uiState = currentState.copy(status = SessionStatus.Failure(unsupportedReason))
            return
        }

        pendingAction = PendingAction.Read(currentState.selectedReadMode)
        uiState = currentState.copy(
            selectedTab = MainTab.READ,
            status = SessionStatus.Scanning,
        )
    }

    fun beginWrite() {
        if (!requirePrivacyAgreement()) return
        val currentState = uiState
        // The draft is normalized before the readiness check. The normalized copy is both armed
        // and written back into state.
        val normalizedDraft = currentState.writeDraft.normalized()
        if (!normalizedDraft.isReady()) {
            uiState = currentState.copy(
                status = SessionStatus.Failure("${normalizedDraft.kind.actionTitle}所需内容未填写完整。")
            )
            return
        }

        pendingAction = PendingAction.Write(normalizedDraft)
        uiState = currentState.copy(
            selectedTab = MainTab.WRITE,
            writeDraft = normalizedDraft,
            status = SessionStatus.Writing,
        )
    }

    fun beginWriteMusicCard() {
        if (!requirePrivacyAgreement()) return
        val currentState = uiState
        // Same flow as beginWrite, but for musicDraft and the MUSIC tab.
        val normalizedDraft = currentState.musicDraft.normalized()
        if (!normalizedDraft.isReady()) {
            uiState = currentState.copy(status = SessionStatus.Failure("请先填写音乐卡 Scheme 链接。"))
            return
        }

        pendingAction = PendingAction.Write(normalizedDraft)
        uiState = currentState.copy(
            selectedTab = MainTab.MUSIC,
            musicDraft = normalizedDraft,
            status = SessionStatus.Writing,
        )
    }

    fun setAccessCardAuthorized(authorized: Boolean) {
        // Authorization cannot be changed while an access read is scanning.
        if (uiState.accessCardStatus == SessionStatus.Scanning) return
        uiState = uiState.copy(accessCardAuthorized = authorized)
    }

    /**
     * Checks run in order: privacy, then authorization, then NFC. Each failure switches to the
     * ACCESS tab and puts its message in accessCardStatus, not in status.
     */
    fun beginAccessCardRead() {
        if (!requirePrivacyAgreement()) return
        val currentState = uiState
        if (!currentState.accessCardAuthorized) {
            uiState = currentState.copy(
                selectedTab = MainTab.ACCESS,
                accessCardStatus = SessionStatus.Failure("请先确认已获得卡片所有者或管理方授权。"),
            )
            return
        }

        // A supported but disabled adapter gets the enable-NFC message. A missing adapter gets the
        // not-supported one.
        if (!currentState.nfcSupported || !currentState.nfcEnabled) {
            uiState = currentState.copy(
                selectedTab = MainTab.ACCESS,
                accessCardStatus = SessionStatus.Failure(
                    if (currentState.nfcSupported) "请先开启系统 NFC。"
                    else "当前设备不支持 NFC。"
                ),
            )
            return
        }

        pendingAction = PendingAction.AccessRead
        uiState = currentState.copy(
            selectedTab = MainTab.ACCESS,
            accessCardStatus = SessionStatus.Scanning,
        )
    }

    fun clearAccessCardData() {
        // Only an armed access read is cancelled. Other armed actions are kept.
        if (pendingAction is PendingAction.AccessRead) {
            pendingAction = PendingAction.None
        }
        uiState = uiState.copy(
            accessCardStatus = SessionStatus.Idle,
            accessCardDump = null,
        )
    }

    fun beginClear() {
        if (!requirePrivacyAgreement()) return
        // Arms a one-shot clear of the next tag and shows Writing on the WRITE tab.
        pendingAction = PendingAction.Clear
        uiState = uiState.copy(
            selectedTab = MainTab.WRITE,
            status = SessionStatus.Writing,
        )
    }

    fun updateBatchLinksText(value: String) {
        // Every edit is saved. The batch session takes its queue from this same text.
        storage.saveBatchLinksText(value)
        uiState = uiState.copy(batchLinksText = value)
    }

    fun beginBatchWrite() {
        if (!requirePrivacyAgreement()) return
        val currentState = uiState
        val queue = parsedBatchLinks(currentState.batchLinksText)
        if (queue.isEmpty()) {
            uiState = currentState.copy(status = SessionStatus.Failure("请先填写要批量写入的链接。"))
            return
        }
        val firstLink = queue.first()
        // The first link is checked on its own, so a bad first line gets the format message. A
        // later bad line is named in the message instead.
        if (!firstLink.isValidBatchLink()) {
            uiState = currentState.copy(status = SessionStatus.Failure("请检查链接格式，需包含完整协议头。"))
            return
        }
        val invalidLink = queue.firstOrNull { !it.isValidBatchLink() }
        if (invalidLink != null) {
            uiState = currentState.copy(status = SessionStatus.Failure("存在无效链接：$invalidLink"))
            return
        }

        // Only the first link is armed. The rest stay in batchLinksText and are taken one by one
        // as writes succeed. The total is fixed here for the progress count.
        pendingAction = PendingAction.BatchWrite(firstLink)
        pendingBatchOverwriteTag = null
        uiState = currentState.copy(
            selectedTab = MainTab.WRITE,
            writeSection = WriteSection.BATCH,
            status = SessionStatus.Scanning,
            batchSessionTotal = queue.size,
            batchCompletedCount = 0,
            batchProgressVisible = true,
            batchStandbyHint = "请贴近第一张 NFC 标签",
            batchOverwriteVisible = false,
            batchOverwriteExistingLink = null,
        )
    }

    fun dismissBatchProgress() {
        // Ends the session: disarms the batch write, drops any parked tag and sets status to Idle.
        // The remaining link text is kept.
        if (pendingAction is PendingAction.BatchWrite) {
            pendingAction = PendingAction.None
        }
        pendingBatchOverwriteTag = null
        uiState = uiState.copy(
            batchProgressVisible = false,
            batchStandbyHint = "",
            batchOverwriteVisible = false,
            batchOverwriteExistingLink = null,
            status = SessionStatus.Idle,
        )
    }

    fun dismissFormatConfirm() {
        // With the parked tag dropped, confirmClearPendingTag does nothing until a new tag is
        // parked.
        pendingFormatTag = null
        uiState = uiState.copy(formatConfirmVisible = false)
    }

    fun confirmClearPendingTag() {
        // Runs the clear directly on the parked tag, bypassing onTagDiscovered and its format
        // interception. It returns silently if no tag is parked or another tag action is running.
        val tag = pendingFormatTag ?: return
        if (!isHandlingTag.compareAndSet(false, true)) return

        pendingFormatTag = null
        uiState = uiState.copy(
            selectedTab = MainTab.WRITE,
            status = SessionStatus.Writing,
            formatConfirmVisible = false,
        )
        performTagAction(tag, PendingAction.Clear)
    }

    fun dismissBatchOverwrite() {
        pendingBatchOverwriteTag = null
        uiState = uiState.copy(
            batchOverwriteVisible = false,
            batchOverwriteExistingLink = null,
        )
    }

    fun confirmBatchOverwrite() {
        val tag = pendingBatchOverwriteTag ?: return
        // Needs both a parked tag and an armed batch write. That write's link is then written with
        // the usual batch handling.
        val action = pendingAction as? PendingAction.BatchWrite ?: return
        if (!isHandlingTag.compareAndSet(false, true)) return

        pendingBatchOverwriteTag = null
        uiState = uiState.copy(
            status = SessionStatus.Writing,
            batchOverwriteVisible = false,
            batchOverwriteExistingLink = null,
            batchStandbyHint = "正在覆盖当前标签",
        )
        performTagAction(tag, action)
    }

    fun resetFormatStandby() {
        // Resets status to Idle only while the format section is showing. Anywhere else it does
        // nothing.
        if (uiState.selectedTab == MainTab.WRITE && uiState.writeSection == WriteSection.FORMAT) {
            uiState = uiState.copy(status = SessionStatus.Idle)
        }
    }

    /**
     * Order matters. The format section intercepts every tag first. Then the armed action, or a
     * fallback read, is taken under the isHandlingTag guard. The debouncers and the overwrite
     * check each release the guard when they stop the tag.
     */
    fun onTagDiscovered(tag: Tag) {
        if (!uiState.privacyAgreementAccepted) return
        if (shouldPromptFormatConfirm(tag)) return

        val action = when (pendingAction) {
            // With nothing armed, a tag on the READ tab is still read if NFC and the mode allow
            // it.
            PendingAction.None -> fallbackReadAction()
            else -> pendingAction
        }
        // None returns before the guard is touched, so a tag with nothing to do never blocks the
        // next one.
        if (action == PendingAction.None || !isHandlingTag.compareAndSet(false, true)) return
        if (action is PendingAction.Read && shouldIgnoreDuplicateRead(tag)) {
            isHandlingTag.set(false)
            return
        }
        if (action is PendingAction.BatchWrite && shouldIgnoreDuplicateBatch(tag)) {
            isHandlingTag.set(false)
            return
        }
        // A URI link already on the tag may skip the write or park the tag for confirmation,
        // instead of writing.
        if (action is PendingAction.BatchWrite && shouldPromptBatchOverwrite(tag, action.link)) {
            isHandlingTag.set(false)
            return
        }

        performTagAction(tag, action)
    }

    /**
     * Runs the action on IO and maps any exception to a result of the matching kind, so every path
     * reaches the Main-thread handler. The caller must already hold isHandlingTag, and the
     * completion handler releases it.
     */
    private fun performTagAction(tag: Tag, action: PendingAction) {
        viewModelScope.launch(Dispatchers.IO) {
            val actionResult = runCatching {
                when (action) {
                    is PendingAction.Read -> NfcTagProcessor.read(tag, action.mode)
                    is PendingAction.Write -> ActionResult.Message(
                        NfcTagProcessor.write(tag, action.draft, sourceUrl = uiState.musicDraft.musicCardSourceValue)
                    )
                    is PendingAction.BatchWrite -> ActionResult.Batch(
                        NfcTagProcessor.write(tag, batchDraft(action.link))
                    )
                    PendingAction.AccessRead -> NfcTagProcessor.readAccessCard(tag)
                    PendingAction.Clear -> ActionResult.Message(NfcTagProcessor.clear(tag))
                    // return@launch ends the coroutine. The completion handler still runs and
                    // releases the guard.
                    PendingAction.None -> return@launch
                }
            }.getOrElse { throwable ->
                when (action) {
                    is PendingAction.BatchWrite -> {
                        ActionResult.Batch(WriteResult.Message(throwable.message ?: "批量写入失败。"))
                    }
                    // An access-card failure carries no dump, only the error message.
                    PendingAction.AccessRead -> {
                        val message = throwable.message ?: "门禁卡读取失败。"
                        ActionResult.AccessRead(dump = null, failureMessage = message)
                    }
                    else -> ActionResult.Failure(throwable.message ?: "NFC 操作失败。")
                }
            }

            withContext(Dispatchers.Main) {
                when (actionResult) {
                    is ActionResult.Batch -> {
                        // Batch results are handled here, not in applyActionResult. An error sets
                        // a failure status but keeps the batch write armed, so the next tag
                        // retries the same link. Overwrite parks the tag and opens the confirm
                        // dialog. Success advances the queue.
                        when (val batch = actionResult.result) {
                            is WriteResult.Message -> {
                                uiState = uiState.copy(
                                    status = SessionStatus.Failure(batch.message),
                                    batchOverwriteVisible = false,
                                )
                            }
                            is WriteResult.Overwrite -> {
                                pendingBatchOverwriteTag = tag
                                uiState = uiState.copy(
                                    status = SessionStatus.Failure("检测到标签已有链接，等待确认覆盖"),
                                    batchOverwriteVisible = true,
                                    batchOverwriteExistingLink = batch.existingLink,
                                    batchStandbyHint = "检测到标签已有链接，等待确认覆盖",
                                )
                                return@withContext
                            }
                            is WriteResult.Success -> {
                                applyBatchWriteSuccess(batch.message)
                            }
                        }
                    }
                    else -> applyActionResult(actionResult)
                }
            }
        }.invokeOnCompletion {
            // This runs after the Main block. For a read, it replaces the Read that
            // syncReadStandby just re-armed with None, so later reads come from
            // fallbackReadAction. A batch write keeps whatever applyBatchWriteSuccess set.
            if (action !is PendingAction.BatchWrite) {
                pendingAction = PendingAction.None
            }
            isHandlingTag.set(false)
        }
    }

    /**
     * Returns true whenever the write tab's format section is showing, so discovered tags there
     * never reach other actions. A tag is parked and shown in the confirm dialog only when NFC is
     * on, nothing is armed or running, and the tag is not a repeat within the debounce window.
     */
    private fun shouldPromptFormatConfirm(tag: Tag): Boolean {
        if (uiState.selectedTab != MainTab.WRITE || uiState.writeSection != WriteSection.FORMAT) return false
        if (uiState.formatConfirmVisible || pendingAction != PendingAction.None || !uiState.nfcSupported || !uiState.nfcEnabled) {
            return true
        }
        if (isHandlingTag.get()) return true
        if (shouldIgnoreDuplicateFormatPrompt(tag)) return true

        pendingFormatTag = tag
        uiState = uiState.copy(formatConfirmVisible = true)
        return true
    }

    /**
     * Returns false, so the write goes ahead, outside an active batch session or when no URI
     * record can be read. Returns true when the tag is handled here: skipped as already matching,
     * or parked for confirmation.
     */
    private fun shouldPromptBatchOverwrite(tag: Tag, targetLink: String): Boolean {
        if (uiState.selectedTab != MainTab.WRITE || uiState.writeSection != WriteSection.BATCH || !uiState.batchProgressVisible) {
            return false
        }
        // While the dialog is open, further taps are swallowed until it is confirmed or dismissed.
        if (uiState.batchOverwriteVisible) return true

        val existingLink = readExistingUri(tag) ?: return false
        if (existingLink == targetLink) {
            // Counts as a success and advances the queue without writing.
            applyBatchWriteSuccess("标签内容已与当前链接一致，已跳过")
            return true
        }

        pendingBatchOverwriteTag = tag
        uiState = uiState.copy(
            batchOverwriteVisible = true,
            batchOverwriteExistingLink = existingLink,
            batchStandbyHint = "检测到标签已有链接，等待确认覆盖",
        )
        return true
    }

    private fun applyActionResult(result: ActionResult) {
        when (result) {
            is ActionResult.Message -> {
                uiState = uiState.copy(
                    status = SessionStatus.Success(result.message),
                )
                syncReadStandby()
            }
            // The failure stays on screen; the next tag on the READ tab is still read through
            // fallbackReadAction.
            is ActionResult.Failure -> {
                uiState = uiState.copy(status = SessionStatus.Failure(result.message))
            }
            // Batch results are handled by the caller.
            is ActionResult.Batch -> Unit
            is ActionResult.AccessRead -> {
                // A failure message wins over success. The dump is set either way, so a failed
                // read clears the previous dump.
                uiState = uiState.copy(
                    accessCardStatus = result.failureMessage?.let(SessionStatus::Failure)
                        ?: SessionStatus.Success("门禁卡读取完成"),
                    accessCardDump = result.dump,
                )
            }
            is ActionResult.Read -> {
                // The new record goes first, followed by at most MAX_HISTORY_COUNT earlier
                // records, with repeated ids removed among those. With 20 stored records, 21 are
                // saved.
                val nextHistory = buildList {
                    add(result.record)
                    addAll(
                        uiState.scanHistory
                            .distinctBy { it.id }
                            .take(MAX_HISTORY_COUNT)
                    )
                }
                storage.saveScanHistory(nextHistory)
                // The first payload value that LocalMediaStore treats as an embedded URL is queued
                // for preview. With none, the value is null, which also clears an older pending
                // URL.
                val embeddedMediaUrl = result.record.payloads
                    .firstNotNullOfOrNull { payload ->
                        payload.value.takeIf { LocalMediaStore.isEmbeddedUrlString(it) }
                    }
                // Opens the history page on the new record.
                uiState = uiState.copy(
                    selectedTab = MainTab.READ,
                    status = SessionStatus.Success("读取成功"),
                    scanHistory = nextHistory,
                    selectedHistoryRecordId = result.record.id,
                    showHistoryPage = true,
                    pendingPreviewMediaUrl = embeddedMediaUrl,
                )
                syncReadStandby()
            }
        }
    }

    /**
     * A title the user already typed is kept. The link, title, artist and artwork fields are all
     * replaced from the parse result.
     */
    private fun applyMusicCardParseResult(result: MusicCardParseResult) {
        val current = uiState.musicDraft
        uiState = uiState.copy(
            isParsingMusicCard = false,
            musicCardParseMessage = null,
            musicDraft = current.copy(
                title = current.title.ifBlank { result.title },
                primaryValue = result.sourceUrl,
                secondaryValue = result.schemeUrl,
                tertiaryValue = result.title,
                quaternaryValue = result.artist,
                artworkUrlString = result.artworkUrlString,
            ),
        )
    }

    private fun applyBatchWriteSuccess(message: String) {
        // The text still starts with the link just written, so the head of this list is the
        // finished item.
        val remaining = parsedBatchLinks(uiState.batchLinksText)
        // Empty text leaves nothing to advance, so the session ends with the message as success.
        if (remaining.isEmpty()) {
            pendingAction = PendingAction.None
            uiState = uiState.copy(
                status = SessionStatus.Success(message),
                batchStandbyHint = message,
            )
            return
        }

        val nextQueue = remaining.drop(1)
        val nextText = nextQueue.joinToString(separator = "\n")
        storage.saveBatchLinksText(nextText)
        // With a total of 3, the first success gives 1 and a hint of 1 / 3. The cap keeps the
        // count at or below the total even if lines were added to the text.
        val nextCompleted = (uiState.batchCompletedCount + 1).coerceAtMost(uiState.batchSessionTotal)
        val nextLink = nextQueue.firstOrNull()
        // The next link is armed, or None after the last link, which ends the batch. Status goes
        // back to Scanning while links remain.
        pendingAction = nextLink?.let(PendingAction::BatchWrite) ?: PendingAction.None
        uiState = uiState.copy(
            status = if (nextQueue.isEmpty()) SessionStatus.Success(message) else SessionStatus.Scanning,
            batchLinksText = nextText,
            batchProgressVisible = true,
            batchOverwriteVisible = false,
            batchOverwriteExistingLink = null,
            batchCompletedCount = nextCompleted,
            batchStandbyHint = if (nextQueue.isEmpty()) {
                "批量写入完成"
            } else {
                "已完成 $nextCompleted / ${uiState.batchSessionTotal}，继续贴下一张标签"
            },
        )
    }

    /**
     * Keeps pendingAction in step with the read screen. Without privacy acceptance nothing stays
     * armed. Off the READ tab, only an armed read is dropped. On the READ tab, a read is armed
     * when NFC is on and the mode is supported.
     */
    private fun syncReadStandby() {
        if (!uiState.privacyAgreementAccepted) {
            pendingAction = PendingAction.None
            return
        }
        if (uiState.selectedTab != MainTab.READ) {
            if (pendingAction is PendingAction.Read) {
                pendingAction = PendingAction.None
            }
            return
        }
        val unsupportedReason = uiState.selectedReadMode.unsupportedMessage
        pendingAction = if (uiState.nfcSupported && uiState.nfcEnabled && unsupportedReason == null) {
            uiState = uiState.copy(status = SessionStatus.Scanning)
            PendingAction.Read(uiState.selectedReadMode)
        } else {
            // Missing or disabled NFC disarms without touching status. Only an unsupported mode
            // writes a failure.
            if (unsupportedReason != null) {
                uiState = uiState.copy(status = SessionStatus.Failure(unsupportedReason))
            }
            PendingAction.None
        }
    }

    /**
     * Same conditions as syncReadStandby's arming branch, checked when the tag arrives.
     */
    private fun fallbackReadAction(): PendingAction {
        return if (
            uiState.privacyAgreementAccepted &&
            uiState.selectedTab == MainTab.READ &&
            uiState.selectedReadMode.unsupportedMessage == null &&
            uiState.nfcSupported &&
            uiState.nfcEnabled
        ) {
            PendingAction.Read(uiState.selectedReadMode)
        } else {
            PendingAction.None
        }
    }

    /**
     * Opens the agreement dialog and returns false, so begin actions stop before arming anything.
     */
    private fun requirePrivacyAgreement(): Boolean {
        if (uiState.privacyAgreementAccepted) return true
        uiState = uiState.copy(
            showPrivacyAgreementDialog = true,
        )
        return false
    }

    /**
     * The same tag id within READ_DEBOUNCE_MILLIS of the last accepted tap is ignored. The time is
     * updated only when a tap is accepted. Taps at 0, 2 and 4 seconds give: 0 accepted, 2 ignored,
     * 4 accepted since 4 - 0 is at least 3. A tag with no id is never ignored.
     */
    private fun shouldIgnoreDuplicateRead(tag: Tag): Boolean {
        val signature = tag.signature()
        val now = System.currentTimeMillis()
        val shouldIgnore = signature.isNotEmpty() &&
            signature == lastReadTagSignature &&
            now - lastReadAtMillis < READ_DEBOUNCE_MILLIS
        if (!shouldIgnore) {
            lastReadTagSignature = signature
            lastReadAtMillis = now
        }
        return shouldIgnore
    }

    /**
     * Same rule as shouldIgnoreDuplicateRead, with its own last id and time.
     */
    private fun shouldIgnoreDuplicateFormatPrompt(tag: Tag): Boolean {
        val signature = tag.signature()
        val now = System.currentTimeMillis()
        val shouldIgnore = signature.isNotEmpty() &&
            signature == lastFormatTagSignature &&
            now - lastFormatAtMillis < READ_DEBOUNCE_MILLIS
        if (!shouldIgnore) {
            lastFormatTagSignature = signature
            lastFormatAtMillis = now
        }
        return shouldIgnore
    }

    /**
     * Same rule again, with separate state for batch writes.
     */
    private fun shouldIgnoreDuplicateBatch(tag: Tag): Boolean {
        val signature = tag.signature()
        val now = System.currentTimeMillis()
        val shouldIgnore = signature.isNotEmpty() &&
            signature == lastBatchTagSignature &&
            now - lastBatchAtMillis < READ_DEBOUNCE_MILLIS
        if (!shouldIgnore) {
            lastBatchTagSignature = signature
            lastBatchAtMillis = now
        }
        return shouldIgnore
    }

    private fun parsedBatchLinks(rawText: String): List<String> =
        rawText.lineSequence()
            .map(String::trim)
            .filter { it.isNotEmpty() }
            .toList()

    private fun String.isValidBatchLink(): Boolean {
        val value = trim()
        return value.startsWith("https://") || value.startsWith("http://")
    }

    /**
     * Each batch link is written as a URL draft with a fixed title.
     */
    private fun batchDraft(link: String): WriteDraft =
        WriteDraft.forKind(DraftPayloadKind.URL).copy(title = "批量链接", primaryValue = link)

    private fun readExistingUri(tag: Tag): String? {
        // Non-NDEF tags give null. The cached message from discovery is used before a fresh read,
        // and only a first record of well-known URI type counts. Any error yields null. Close is
        // always attempted, with its own errors ignored.
        val ndef = Ndef.get(tag) ?: return null
        return runCatching {
            ndef.connect()
            val message = ndef.cachedNdefMessage ?: ndef.ndefMessage
            val record = message?.records?.firstOrNull()?.takeIf { candidate ->
                candidate.tnf == NdefRecord.TNF_WELL_KNOWN && candidate.type.contentEquals(NdefRecord.RTD_URI)
            }
            record?.toUri()?.toString()
        }.getOrNull().also {
            runCatching { ndef.close() }
        }
    }

    companion object {
        /**
         * Each create call returns a new NfcViewModel over a fresh AppStorage for the application.
         */
        fun factory(application: Application): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    return NfcViewModel(AppStorage(application)) as T
                }
            }
        }

        private const val MAX_HISTORY_COUNT = 20
        /**
         * Used by all three debouncers, not only reads.
         */
        private const val READ_DEBOUNCE_MILLIS = 3000L
    }
}

/**
 * Writes the tag id bytes as two-digit lowercase hex joined by dashes, so bytes 0x04 and 0xA1
 * become "04-a1". A tag with no id gives an empty string, which the debouncers never match.
 */
private fun Tag.signature(): String {
    return id?.joinToString(separator = "-") { "%02x".format(it) }.orEmpty()
}
