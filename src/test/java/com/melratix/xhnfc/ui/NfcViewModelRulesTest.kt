/*
 * Drives NfcViewModel directly, with no activity. It checks consent gating, batch-link validation,
 * the write and access-card error paths, and the format prompt. Tags go straight to
 * onTagDiscovered, and work that runs off the main thread is awaited by polling the busy flag
 * while idling the main looper. Every model reads the same application storage, so consent saved
 * for one model is visible to the next.
 */
package com.melratix.xhnfc.ui

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.melratix.xhnfc.data.AppStorage
import com.melratix.xhnfc.model.DraftPayloadKind
import com.melratix.xhnfc.model.SessionStatus
import com.melratix.xhnfc.testing.FakeTag
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** View-model rules and error paths that the screen tests do not reach. */
@RunWith(RobolectricTestRunner::class)
class NfcViewModelRulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Drains work still queued on the main looper so it does not run into the next test.
     */
    @After fun drain() = shadowOf(Looper.getMainLooper()).idle()

    private fun model(agreed: Boolean = true): NfcViewModel {
        // Consent is stored before construction, so the model starts past the agreement; NFC is
        // then marked present and on.
        if (agreed) AppStorage(app).savePrivacyAgreementAccepted()
        return NfcViewModel(AppStorage(app)).apply { setNfcState(hasNfc = true, enabled = true) }
    }

    private fun NfcViewModel.await(check: NfcViewModel.() -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // Keeps looping while the model is busy or check fails, idling between polls so posted
        // results land. After 10 s, the stdlib check fails with the current uiState.
        while (busy || !check()) {
            check(System.currentTimeMillis() < end) { "timed out: $uiState" }
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Null unless the status is a Failure.
     */
    private fun NfcViewModel.failure() = (uiState.status as? SessionStatus.Failure)?.message

    @Test fun nothingHappensBeforeConsentAndTheDialogCannotBeDismissed() {
        val vm = model(agreed = false)
        assertTrue(vm.uiState.showPrivacyAgreementDialog)
        // Before consent, dismissing keeps the dialog up, and both tag discovery and beginWrite
        // leave status and history untouched.
        vm.dismissPrivacyAgreement()
        assertTrue(vm.uiState.showPrivacyAgreementDialog)
        vm.onTagDiscovered(FakeTag.ndef().tag())
        vm.beginWrite()
        assertEquals(SessionStatus.Idle, vm.uiState.status)
        assertTrue(vm.uiState.scanHistory.isEmpty())
        vm.acceptPrivacyAgreement()
        // After consent, the dialog can be reopened and then dismissed.
        vm.showPrivacyAgreement()
        vm.dismissPrivacyAgreement()
        assertFalse(vm.uiState.showPrivacyAgreementDialog)
    }

    @Test fun batchValidationMessages() {
        val vm = model()
        vm.beginBatchWrite()
        assertEquals("请先填写要批量写入的链接。", vm.failure())
        // Lines are trimmed and blank ones dropped. http and https links pass, and the ftp line is
        // reported by its trimmed text.
        vm.updateBatchLinksText(" https://a.example \n\n ftp://b.example ")
        vm.beginBatchWrite()
        assertEquals("存在无效链接：ftp://b.example", vm.failure())
        vm.updateBatchLinksText(" https://a.example \n\n http://b.example ")
        vm.beginBatchWrite()
        // Two links remain once the blank line is dropped.
        assertEquals(2, vm.uiState.batchSessionTotal)
        assertEquals(SessionStatus.Scanning, vm.uiState.status)
    }

    @Test fun failedBatchWriteKeepsTheLinkForTheNextTag() {
        val vm = model()
        vm.selectTab(MainTab.WRITE)
        vm.updateBatchLinksText("https://a.example/1")
        vm.beginBatchWrite()
        // The read-only tag fails without consuming the batch's only link.
        vm.onTagDiscovered(FakeTag.ndef(writable = false).tag())
        vm.await { failure() != null }
        assertEquals("该标签是只读的，无法写入。", vm.failure())
        val good = FakeTag.ndef()
        // withId gives a new UID, so the model treats it as another tag, and the same link is
        // written there.
        vm.onTagDiscovered(good.tag().withId(2))
        vm.await { uiState.batchCompletedCount == 1 }
        assertEquals("https://a.example/1", good.ndefMessage!!.records[0].toUri().toString())
    }

    @Test fun writeFailuresShowAsFailures() {
        val vm = model()
        vm.selectWriteKind(DraftPayloadKind.URL)
        // A 220-character URL cannot fit a 48-byte tag.
        vm.updateWriteDraft { it.copy(primaryValue = "https://example.com/" + "x".repeat(200)) }
        vm.beginWrite()
        vm.onTagDiscovered(FakeTag.ndef(capacity = 48).tag())
        // Waits for the write to end, then checks it ended as a capacity failure.
        vm.await { uiState.status !is SessionStatus.Writing }
        assertTrue(vm.failure().orEmpty().startsWith("标签容量不足"))
        // A music card write with no scheme link fails before any tag is needed.
        vm.beginWriteMusicCard()
        assertEquals("请先填写音乐卡 Scheme 链接。", vm.failure())
    }

    @Test fun accessReadErrors() {
        val vm = model()
        vm.setAccessCardAuthorized(true)
        vm.setNfcState(hasNfc = true, enabled = false)
        // With NFC off, the read fails at once.
        vm.beginAccessCardRead()
        assertEquals(SessionStatus.Failure("请先开启系统 NFC。"), vm.uiState.accessCardStatus)
        vm.setNfcState(hasNfc = true, enabled = true)
        vm.beginAccessCardRead()
        // Turning authorisation off is ignored while a read is pending.
        vm.setAccessCardAuthorized(false)
        assertTrue(vm.uiState.accessCardAuthorized)
        // A tag with only NDEF tech is rejected as not Classic.
        vm.onTagDiscovered(FakeTag.ndef().tag())
        vm.await { uiState.accessCardStatus != SessionStatus.Scanning }
        assertEquals(SessionStatus.Failure("该卡片不是 MIFARE Classic 门禁卡，无法读取扇区。"), vm.uiState.accessCardStatus)
        vm.beginAccessCardRead()
        // Switching tabs resets a pending access read to Idle.
        vm.selectTab(MainTab.READ)
        assertEquals(SessionStatus.Idle, vm.uiState.accessCardStatus)
    }

    @Test fun formatPromptRules() {
        val vm = model()
        vm.selectTab(MainTab.WRITE)
        vm.setWriteSection(WriteSection.FORMAT)
        // An NDEF tag with no message is what the format section prompts for.
        val fake = FakeTag.ndef(message = null)
        vm.setNfcState(hasNfc = true, enabled = false)
        // Ignored while NFC is off.
        vm.onTagDiscovered(fake.tag())
        assertFalse(vm.uiState.formatConfirmVisible)
        vm.setNfcState(hasNfc = true, enabled = true)
        vm.onTagDiscovered(fake.tag())
        assertTrue(vm.uiState.formatConfirmVisible)
        vm.dismissFormatConfirm()
        // After dismissing, the same tag does not prompt again, but a tag with another UID does.
        vm.onTagDiscovered(fake.tag())
        assertFalse(vm.uiState.formatConfirmVisible)
        vm.onTagDiscovered(fake.tag().withId(2))
        assertTrue(vm.uiState.formatConfirmVisible)
        // Leaving the tab hides the prompt.
        vm.selectTab(MainTab.READ)
        assertFalse(vm.uiState.formatConfirmVisible)
        // Confirming afterwards still moves status to Scanning.
        vm.confirmClearPendingTag()
        assertEquals(SessionStatus.Scanning, vm.uiState.status)
    }
}
