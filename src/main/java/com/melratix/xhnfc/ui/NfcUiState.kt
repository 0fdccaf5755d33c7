/*
 * Holds one immutable snapshot of the NFC screen's state: read mode and scan history, text and
 * music-card write drafts, the access-card dump and its status, batch-writing progress and
 * privacy-consent flags. Every field has a default, so an empty constructor call gives the
 * starting state.
 */
package com.melratix.xhnfc.ui

import com.melratix.xhnfc.model.DraftPayloadKind
import com.melratix.xhnfc.model.ReadMode
import com.melratix.xhnfc.model.ScanRecord
import com.melratix.xhnfc.model.SessionStatus
import com.melratix.xhnfc.model.WriteDraft
import com.melratix.xhnfc.nfc.MifareClassicDump

/**
 * As a data class, a change is made with copy() naming only the changed fields, and equality
 * compares all fields. Both NFC flags start true, and the batch counters start at zero.
 */
data class NfcUiState(
    val selectedTab: MainTab = MainTab.READ,
    val selectedReadMode: ReadMode = ReadMode.AUTO,
    val status: SessionStatus = SessionStatus.Idle,
    val scanHistory: List<ScanRecord> = emptyList(),
    val showHistoryPage: Boolean = false,
    val selectedHistoryRecordId: String? = null,
    val nfcSupported: Boolean = true,
    val nfcEnabled: Boolean = true,
    val writeSection: WriteSection = WriteSection.CUSTOM,
    val writeDraft: WriteDraft = WriteDraft.forKind(DraftPayloadKind.TEXT),
    val musicDraft: WriteDraft = WriteDraft.forKind(DraftPayloadKind.MUSIC_CARD),
    val isParsingMusicCard: Boolean = false,
    val musicCardParseMessage: String? = null,
    val accessCardDump: MifareClassicDump? = null,
    val accessCardAuthorized: Boolean = false,
    val accessCardStatus: SessionStatus = SessionStatus.Idle,
    val formatConfirmVisible: Boolean = false,
    val batchLinksText: String = "",
    val batchSessionTotal: Int = 0,
    val batchCompletedCount: Int = 0,
    val batchProgressVisible: Boolean = false,
    val batchStandbyHint: String = "",
    val batchOverwriteVisible: Boolean = false,
    val batchOverwriteExistingLink: String? = null,
    val pendingPreviewMediaUrl: String? = null,
    val privacyAgreementAccepted: Boolean = false,
    val showPrivacyAgreementDialog: Boolean = false
)
