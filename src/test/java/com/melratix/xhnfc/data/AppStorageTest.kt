package com.melratix.xhnfc.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.melratix.xhnfc.model.NdefPayloadSummary
import com.melratix.xhnfc.model.ReadMode
import com.melratix.xhnfc.model.ScanRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStorageTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private fun storage() = AppStorage(context)

    @Test
    fun historyBatchTextAndConsentSurviveANewInstance() {
        val records = listOf(
            ScanRecord(mode = ReadMode.MIFARE_CLASSIC, headline = "M1", detail = "d",
                payloads = listOf(NdefPayloadSummary(type = "URI", value = "https://a", identifier = "01")),
                rawMifarePayloads = listOf(NdefPayloadSummary(type = "扇区 0", value = "00"))),
            ScanRecord(mode = ReadMode.AUTO, headline = "空", detail = "", payloads = emptyList()),
        )
        storage().apply {
            saveScanHistory(records)
            saveBatchLinksText("https://a\nhttps://b")
            savePrivacyAgreementAccepted()
        }
        storage().apply {
            assertEquals(records, loadScanHistory())
            assertEquals("https://a\nhttps://b", loadBatchLinksText())
            assertTrue(isPrivacyAgreementAccepted())
            clearScanHistory()
        }
        assertEquals(emptyList<ScanRecord>(), storage().loadScanHistory())
    }

    @Test
    fun freshOrCorruptStorageGivesDefaults() {
        assertEquals("" to false, storage().loadBatchLinksText() to storage().isPrivacyAgreementAccepted())
        context.getSharedPreferences("xhnfc_storage", Context.MODE_PRIVATE).edit()
            .putString("xhnfc.scan.history", "{not json").putString("xhnfc.mifare.classic.keys", "[").commit()
        assertEquals(emptyList<ScanRecord>(), storage().loadScanHistory())
        assertEquals(emptyList<String>(), storage().loadMifareClassicKeys())
    }

    @Test
    fun mifareKeysAreNormalisedDedupedAndCappedNewestFirst() {
        val storage = storage()
        storage.rememberMifareClassicKeys(listOf(" a0 a1 a2 a3 a4 a5", "xyz", "A0A1A2A3A4A5", "FFFFFFFFFFF"))
        assertEquals(listOf("A0A1A2A3A4A5"), storage.loadMifareClassicKeys())
        storage.rememberMifareClassicKeys(listOf("nothing valid"))
        assertEquals(listOf("A0A1A2A3A4A5"), storage.loadMifareClassicKeys())
        val many = (1..30).map { "%012X".format(it) }
        storage.rememberMifareClassicKeys(many)
        assertEquals(many.take(24), storage().loadMifareClassicKeys())
        storage.rememberMifareClassicKeys(listOf("d3f7d3f7d3f7", "%012X".format(5)))
        assertEquals(listOf("D3F7D3F7D3F7", "%012X".format(5)) + many.take(24).minus("%012X".format(5)).take(22),
            storage.loadMifareClassicKeys())
    }
}
