/*
 * Reads a fake MIFARE Classic 1K tag through MifareClassicReader and checks the dump: which
 * sectors open and with which key type, the block contents, and how the dump becomes raw payloads
 * and a scan record. The fake gives sectors 1 to 3 their own key pairs and fills one data block,
 * so the tests can show key A, key B and no-key outcomes side by side.
 */
package com.melratix.xhnfc.nfc

import com.melratix.xhnfc.testing.FakeTag
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MifareClassicReaderTest {
    /**
     * Sector 1 opens with its key A. Sector 2 opens only with its key B, because the reader does
     * not open it with that key A. Sector 3 opens with neither. Unlisted sectors open with key A
     * FFFFFFFFFFFF, as sector 0 shows.
     */
    private val fake = FakeTag.mifareClassic(
        mapOf(
            1 to ("A0A1A2A3A4A5" to "B0B1B2B3B4B5"),
            2 to ("112233445566" to "D3F7D3F7D3F7"),
            3 to ("112233445566" to "665544332211"),
        ),
    ).apply { setBlock(4, "00112233445566778899AABBCCDDEEFF") }

    @Test
    fun readsEverySectorAWellKnownKeyOpens() {
        val dump = MifareClassicReader.read(fake.tag())!!
        assertEquals(listOf("04152637", "MIFARE Classic 1K", "16", "64", "1024"),
            listOf(dump.uid, dump.typeLabel, "${dump.sectorCount}", "${dump.blockCount}", "${dump.size}"))
        // Sectors are four blocks apart, so sector n starts at block 4n.
        assertEquals(listOf(0, 4, 8, 12), dump.sectors.take(4).map { it.firstBlockIndex })
        assertEquals(listOf("A" to "FFFFFFFFFFFF", "A" to "A0A1A2A3A4A5", "B" to "D3F7D3F7D3F7"),
            dump.sectors.take(3).map { it.keyType to it.keyHex })
        assertEquals(fake.block(0), dump.sectors[0].blocks[0])
        // Block 4 is the first block of sector 1, holding the data set on the fake.
        assertEquals("00112233445566778899AABBCCDDEEFF", dump.sectors[1].blocks[0])
        // The sector trailer comes back with its key A bytes as zeros, followed by the access
        // bytes and key B.
        assertEquals("000000000000FF078069B0B1B2B3B4B5", dump.sectors[1].blocks[3])
        // Each raw payload's identifier names the key type and the key that opened the sector.
        assertEquals("密钥 A A0A1A2A3A4A5", dump.toRawPayloads()[1].identifier)
    }

    @Test
    fun aSectorNoKnownKeyOpensIsUnreadable() {
        val dump = MifareClassicReader.read(fake.tag())!!
        val locked = dump.sectors[3]
        assertFalse(locked.isReadable)
        // All four blocks of a locked sector are null rather than empty strings.
        assertEquals(listOf(null, null, null, null), locked.blocks)
        assertEquals("无法读取" to "无", dump.toRawPayloads()[3].let { it.value to it.identifier })
        // The detail counts readable sectors against the total.
        assertEquals("已读取 15 / 16 个扇区", dump.toScanRecord(com.melratix.xhnfc.model.ReadMode.AUTO).detail)
    }

    @Test
    fun otherTagsAreNotClassic() {
        // Tags without Classic tech give null rather than an empty dump.
        assertNull(MifareClassicReader.read(FakeTag.ndef().tag()))
        assertNull(MifareClassicReader.read(FakeTag.nfcA().tag()))
    }
}
