/*
 * Exercises the write tab end to end under Robolectric. Typed or picked content is encoded into an
 * NDEF message, written when a FakeTag is tapped, and read back either from the tag's raw records
 * or through the app's NdefCodec. Pickers and camera, recorder and file activities are fed through
 * Robolectric shadows: granted permissions, a fake launcher app, a bonded Bluetooth device, Wi-Fi
 * scan results and activity results. A FakeTag's tag() snapshots its content, so each read-back
 * calls it anew after a write.
 */
package com.melratix.xhnfc.ui

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.provider.MediaStore
import android.nfc.NdefRecord
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.melratix.xhnfc.data.AppStorage
import com.melratix.xhnfc.model.ReadMode
import com.melratix.xhnfc.nfc.NdefCodec
import com.melratix.xhnfc.testing.FakeTag
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 5 (write), 6 (batch) and 7 (clear) on the WRITE tab. */
class WriteJobsTest : AppTestBase() {
    /**
     * Starts the app, opens the write tab, then clicks each chip in order to select an editor
     * mode.
     */
    private fun writeTab(vararg chips: String) {
        start()
        click("写卡")
        chips.forEach { click(it) }
    }

    /**
     * The !! fails the test when the tag holds no parseable message, which FakeTag reports for an
     * empty or truncated chip.
     */
    private fun FakeTag.first(): NdefRecord = ndefMessage!!.records[0]

    /**
     * Calls fake.tag() again so NdefCodec decodes the content as it is after the write.
     */
    private fun readBack(fake: FakeTag) = NdefCodec.read(fake.tag(), ReadMode.AUTO).headline

    @Test fun textAndUrlFromTheEditorAndAnIncompleteDraft() {
        writeTab()
        field("文本内容").performTextInput("你好 NFC")
        click("写入文本")
        assertTrue(shown("等待写入"))
        val fake = FakeTag.ndef()
        tap(fake.tag())
        assertTrue(shown("操作成功"))
        // Substring match, since the success message carries more text after this prefix.
        assertTrue(shown("已写入", substring = true))
        assertEquals("你好 NFC", readBack(fake))
        click("网址")
        click("写入网址")
        // The URL field is still empty here, so the write is refused before any tap.
        assertTrue(shown("写入网址所需内容未填写完整。"))
        // Leading and trailing spaces are typed on purpose; the record written below holds the
        // trimmed URL.
        field("网址").performTextInput(" https://example.com/w ")
        click("写入网址")
        tap(fake.tag())
        assertEquals("https://example.com/w", fake.first().toUri().toString())
    }

    @Suppress("DEPRECATION")
    @Test fun pickersFillTheEditorBehindGrantedPermissions() {
        // Granted up front so the Bluetooth and Wi-Fi pickers can list devices and networks.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES)
        val info = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = "com.example.demo"
                name = "com.example.demo.Main"
                applicationInfo = ApplicationInfo().apply { packageName = "com.example.demo" }
            }
            nonLocalizedLabel = "演示应用"
        }
        // Registers one launcher activity, so the app picker lists the label 演示应用 with its package
        // name.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info)
        val bluetooth = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(bluetooth).setBondedDevices(setOf(bluetooth.getRemoteDevice("AA:BB:CC:DD:EE:FF")))
        // Worked example: capabilities [WPA2-PSK-CCMP][ESS] must come back from readBack as
        // "HomeNet · WPA2 个人 · AES", so PSK reads as personal and CCMP as AES.
        shadowOf(app.getSystemService(WifiManager::class.java)!!).setScanResults(listOf(ScanResult().apply { SSID = "HomeNet"; capabilities = "[WPA2-PSK-CCMP][ESS]" }))
        // Raised from the default 137 bytes, because FakeTag's ndefWrite returns -1 for any
        // message larger than capacity.
        val fake = FakeTag.ndef(capacity = 300)

        writeTab("打开 App")
        click("选择应用")
        waitFor("演示应用")
        click("演示应用")
        click("写入应用包名")
        tap(fake.tag())
        // The package name is written as the raw payload bytes of the first record.
        assertEquals("com.example.demo", String(fake.first().payload))

        click("蓝牙")
        click("选择已配对设备")
        waitFor("AA:BB:CC:DD:EE:FF")
        click("AA:BB:CC:DD:EE:FF")
        click("写入蓝牙")
        tap(fake.tag())
        assertEquals("AA:BB:CC:DD:EE:FF", readBack(fake))

        click("Wi-Fi")
        click("选择附近的 Wi-Fi")
        waitFor("HomeNet")
        click("HomeNet")
        field("密码").performTextInput("secret123")
        click("写入 Wi-Fi")
        tap(fake.tag())
        assertEquals("HomeNet · WPA2 个人 · AES", readBack(fake))
    }

    /**
     * Polls until an editable field holds a media link of this kind, which shows the capture was
     * stored and its link placed in the editor.
     */
    private fun savedAs(kind: String) = until {
        rule.onAllNodes(hasSetTextAction() and hasText("xinhongnfc://media/open?id=", substring = true) and hasText("kind=$kind", substring = true))
            .fetchSemanticsNodes().isNotEmpty()
    }

    /** Answers the activity the editor started for a result, as the camera or file picker would. */
    private fun answer(action: String, data: Intent?) {
        // Takes the latest activity started for a result, checks its action, then returns
        // RESULT_OK with the data. It must run after the click that launched the activity, and
        // idle() lets the editor process the result before the next step.
        val shadow = shadowOf(activity())
        val request = shadow.nextStartedActivityForResult
        assertEquals(action, request.intent.action)
        shadow.receiveResult(request.intent, Activity.RESULT_OK, data)
        idle()
    }

    @Test fun mediaKindsStoreTheirFileAndWriteItsEmbeddedLink() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val picture = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        val png = File(app.cacheDir, "in.png")
        // A real 2x2 PNG in the cache directory, later imported through its file Uri.
        png.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        writeTab("音频")
        click("录音")
        click("停止录音")
        savedAs("audio")
        click("视频")
        click("录像")
        // Peeks rather than takes the request, so answer() below can still consume it; only its
        // EXTRA_OUTPUT Uri is needed here.
        val output = shadowOf(activity()).peekNextStartedActivityForResult().intent
            .getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // Writes 8 bytes where the camera would have saved the video; the result then carries no
        // data, since the output goes to that Uri.
        File(app.cacheDir, "captures/" + output.lastPathSegment).writeBytes(ByteArray(8))
        answer(MediaStore.ACTION_VIDEO_CAPTURE, null)
        savedAs("video")
        click("图片")
        click("拍照")
        // Image capture answers with a bitmap under the "data" extra instead of an output file.
        answer(MediaStore.ACTION_IMAGE_CAPTURE, Intent().putExtra("data", picture))
        savedAs("picture")
        click("导入文件")
        answer(Intent.ACTION_GET_CONTENT, Intent().setData(Uri.fromFile(png)))
        // Waits for the imported file's .png name before writing.
        until { shown(".png", substring = true) }
        click("写入图片")
        val fake = FakeTag.ndef(capacity = 300)
        tap(fake.tag())
        val link = fake.first().toUri().toString()
        // The first record is the media link and the second carries the app's own package name.
        assertTrue(link, link.startsWith("xinhongnfc://media/open?id=") && link.endsWith("kind=picture"))
        assertEquals("com.melratix.xhnfc", String(fake.ndefMessage!!.records[1].payload))
    }

    @Test fun batchKeepsItsTextSkipsTheSameLinkAndOverwritesAnother() {
        writeTab("批量写入")
        // A link without a protocol is rejected with the format message.
        field("批量链接").performTextInput("example.com/1")
        click("开始批量写入")
        assertTrue(shown("请检查链接格式，需包含完整协议头。"))
        field("批量链接").performTextClearance()
        field("批量链接").performTextInput("https://a.example/1\n\nhttps://b.example/2")
        // The batch text must survive the restart and reappear unchanged in the field.
        restart()
        click("写卡")
        click("批量写入")
        rule.onNode(hasSetTextAction() and hasText("https://a.example/1\n\nhttps://b.example/2")).assertExists()
        click("开始批量写入")
        // Three lines, one blank, give two links to write.
        assertTrue(shown("已完成 0 / 2"))
        val same = FakeTag.ndef(message = uri("https://a.example/1"))
        // This tag already holds the first link; the batch still counts it as done without asking
        // to overwrite.
        tap(same.tag())
        assertTrue(shown("已完成 1 / 2"))
        assertTrue(shown("已完成 1 / 2，继续贴下一张标签"))
        // After the first link is done, storage keeps only the remaining text.
        assertEquals("https://b.example/2", AppStorage(app).loadBatchLinksText())
        val other = FakeTag.ndef(message = uri("https://other.example/"))
        // A different id keeps this tap apart from the previous tag; its other content triggers
        // the overwrite prompt.
        tap(other.tag().withId(2))
        assertTrue(shown("覆盖标签内容？"))
        assertTrue(shown("https://other.example/", substring = true))
        click("覆盖")
        settle()
        assertTrue(shown("已完成 2 / 2"))
        assertTrue(shown("批量写入完成"))
        assertEquals("https://b.example/2", other.first().toUri().toString())
        assertEquals("https://a.example/1", same.first().toUri().toString())
        click("结束")
        // Ending the batch removes its progress text.
        assertFalse(shown("已完成 2 / 2"))
    }

    @Test fun clearAsksForConfirmationThenEmptiesTheTag() {
        writeTab("清空标签")
        val fake = FakeTag.ndef(message = uri("https://example.com/c"))
        tap(fake.tag())
        assertTrue(shown("清空标签？"))
        // Cancelling the prompt leaves the tag's record untouched, as the next assertion checks.
        click("取消")
        assertEquals("https://example.com/c", fake.first().toUri().toString())
        // Presented again with a new id, the tag brings up the prompt once more, and confirming
        // writes a message whose records are all TNF_EMPTY.
        tap(fake.tag().withId(3))
        click("清空")
        settle()
        assertTrue(shown("标签已清空"))
        assertTrue(fake.ndefMessage!!.records.all { it.tnf == NdefRecord.TNF_EMPTY })
    }
}
