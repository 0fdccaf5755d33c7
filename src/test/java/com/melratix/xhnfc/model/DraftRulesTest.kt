/*
 * Checks the pure draft rules: which fields make each WriteDraft kind ready, how a pasted string
 * is split into a kind's fields, how a blank title is derived, and how a ScanRecord maps back to a
 * draft through its first payload. Each test feeds whole draft values through the model functions
 * and compares fields as lists, so a change in one kind's rules shows up as a single mismatched
 * element.
 */
package com.melratix.xhnfc.model

import com.melratix.xhnfc.model.DraftPayloadKind.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DraftRulesTest {
    /**
     * Builds a record with a single NDEF payload; toDraft is expected to pick the kind from this
     * payload's type and value, and the headline becomes the title unless the mapping replaces it.
     */
    private fun record(type: String, value: String, headline: String = "标题") =
        ScanRecord(mode = ReadMode.NDEF, headline = headline, detail = "详情", payloads = listOf(NdefPayloadSummary(type = type, value = value)))

    @Test
    fun readinessFollowsEachKindsRequiredFields() {
        val wifi = WriteDraft.forKind(WIFI).copy(primaryValue = "Home")
        // The nine booleans line up with the nine calls below. A WIFI name alone is not ready, but
        // it becomes ready with either a password or tertiaryValue OPEN. The two XIAOMI_HANDOFF
        // drafts differ only in going through forKind, so the defaults forKind fills are what make
        // the second one ready. A VCARD needs personName rather than a number, and a MUSIC_CARD is
        // ready with a qqmusic scheme but not with an https link.
        assertEquals(
            listOf(false, true, true, false, true, false, true, false, true),
            listOf(
                wifi.isReady(), wifi.copy(secondaryValue = "pw").isReady(), wifi.copy(tertiaryValue = "OPEN").isReady(),
                WriteDraft(kind = XIAOMI_HANDOFF, primaryValue = "AA:BB:CC:DD:EE:FF").isReady(),
                WriteDraft.forKind(XIAOMI_HANDOFF).copy(primaryValue = "AA:BB:CC:DD:EE:FF").isReady(),
                WriteDraft(kind = VCARD, primaryValue = "123").isReady(), WriteDraft(kind = VCARD, personName = "张三").isReady(),
                WriteDraft(kind = MUSIC_CARD, primaryValue = "https://y.qq.com/x").isReady(),
                WriteDraft(kind = MUSIC_CARD, primaryValue = "qqmusic://x").isReady(),
            ),
        )
    }

    @Test
    fun importedStringsFillTheKindsFields() {
        // Surrounding spaces are trimmed and the mailto query is percent-decoded: subject
        // Hi%20there becomes Hi there, and body lands in tertiaryValue.
        val mail = WriteDraft(kind = EMAIL).applyImportedString(" mailto:a@b.com?subject=Hi%20there&body=x ")
        assertEquals(listOf("a@b.com", "Hi there", "x"), listOf(mail.primaryValue, mail.secondaryValue, mail.tertiaryValue))
        // Only the fields the string supplies are overwritten: sms:10086 has no body, so
        // secondaryValue keeps keep.
        val sms = WriteDraft(kind = SMS, secondaryValue = "keep").applyImportedString("sms:10086")
        assertEquals("10086" to "keep", sms.primaryValue to sms.secondaryValue)
        // A dash-separated lower-case address is normalised to colon-separated upper case.
        assertEquals("AA:BB:CC:DD:EE:FF", WriteDraft(kind = BLUETOOTH).applyImportedString("aa-bb-cc-dd-ee-ff").primaryValue)
        assertEquals("123", WriteDraft(kind = PHONE).applyImportedString("tel:123").primaryValue)
        // An https page link is not a scheme, so the orpheus scheme already in secondaryValue
        // stays as musicCardSchemeValue.
        val music = WriteDraft(kind = MUSIC_CARD, secondaryValue = "orpheus://song/1").applyImportedString("https://music.163.com/x")
        assertEquals("orpheus://song/1", music.musicCardSchemeValue)
        // A blank import returns a draft equal to the input.
        assertEquals(music, music.applyImportedString("   "))
    }

    @Test
    fun aBlankTitleIsTheFirstSummaryLineCutTo20() {
        // Leading blank lines and indentation are skipped, and only the first non-blank line is
        // kept.
        assertEquals("Home Wi-Fi", WriteDraft(kind = TEXT, primaryValue = "\n  Home Wi-Fi\nmore").normalized().title)
        // 22 characters go in and the first 20 come out.
        assertEquals("12345678901234567890", WriteDraft(kind = URL, primaryValue = "1234567890123456789012").normalizedTitle)
        // With no fields filled, the title falls back to a fixed text for the kind.
        assertEquals("联系人", WriteDraft(kind = VCARD).normalizedTitle)
        // A music card summary puts quaternaryValue first, then a middle dot, then secondaryValue.
        assertEquals("X · y", WriteDraft(kind = MUSIC_CARD, secondaryValue = "y", quaternaryValue = "X").summaryLine)
    }

    @Test
    fun aScanRecordBecomesTheDraftItsFirstPayloadDescribes() {
        // The number in the sms URI goes to primaryValue and its body query to secondaryValue,
        // while the headline still becomes the title.
        val sms = record("URI", "sms:123?body=hi").toDraft()
        assertEquals(listOf("标题", "123", "hi"), listOf(sms.title, sms.primaryValue, sms.secondaryValue))
        assertEquals(SMS, sms.kind)
        val mail = record("URI", "mailto:a@b.com?subject=S&body=B").toDraft()
        assertEquals(listOf("a@b.com", "S", "B"), listOf(mail.primaryValue, mail.secondaryValue, mail.tertiaryValue))
        // Covers vCard edge cases. An empty FN is passed over for the later non-empty one. A
        // lower-case tel property is still read, and the first TEL wins. Escaped comma and newline
        // are unescaped, and a line without a colon is ignored.
        val card = record("text/vcard", "BEGIN:VCARD\nFN:\nFN:张三\ntel;TYPE=CELL:1\nTEL:2\nORG:A\\, B\nNOTE:x\\ny\nnoColon\nEND:VCARD").toDraft()
        assertEquals(listOf("张三", "1", "A, B", "x\ny"), listOf(card.personName, card.primaryValue, card.organization, card.notes))
        // An image MIME type picks PICTURE and keeps the type in mimeType.
        assertEquals(PICTURE to "image/png", record("image/png", "a").toDraft().let { it.kind to it.mimeType })
        // The MIME match ignores case, as Video/MP4 shows.
        assertEquals(VIDEO, record("Video/MP4", "a").toDraft().kind)
        // When the headline is only the raw scheme, it is replaced by the platform's display name.
        assertEquals(MUSIC_CARD to "QQ 音乐", record("URI", "qqmusic://x", headline = "qqmusic://x").toDraft().let { it.kind to it.title })
        // The app's own media link is classified by its kind query parameter.
        assertEquals(VIDEO, record("URI", "xinhongnfc://media/open?id=1&kind=video").toDraft().kind)
        // With no payloads at all, the draft falls back to TEXT filled from the record's detail.
        assertEquals(TEXT to "详情", ScanRecord(mode = ReadMode.AUTO, headline = "h", detail = "详情", payloads = emptyList())
            .toDraft().let { it.kind to it.primaryValue })
    }
}
