package com.melratix.xhnfc

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.nfc.NfcAdapter
import android.webkit.WebView
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import com.melratix.xhnfc.data.AppStorage
import com.melratix.xhnfc.data.LocalMediaStore
import com.melratix.xhnfc.model.DraftPayloadKind
import com.melratix.xhnfc.testing.FakeTag
import com.melratix.xhnfc.ui.AppTestBase
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 1 (consent), 2 (NFC state) and 11 (embedded media links) from the launcher and from intents. */
class MainActivityTest : AppTestBase() {
    private val link = "https://example.com/a"

    @Test fun firstStartAsksConsentAndAgreeIsRemembered() {
        start(agreed = false)
        assertTrue(shown("隐私政策提示"))
        assertEquals(listOf("file:///android_asset/privacy.html"), views(WebView::class.java).map { shadowOf(it).lastLoadedUrl })
        tap(FakeTag.ndef(message = uri(link)).tag())
        assertTrue(AppStorage(app).loadScanHistory().isEmpty())
        click("同意")
        assertFalse(shown("隐私政策提示"))
        assertTrue(AppStorage(app).isPrivacyAgreementAccepted())
        restart()
        assertFalse(shown("隐私政策提示"))
        assertTrue(shown("等待贴卡"))
    }

    @Test fun declineClosesTheApp() {
        start(agreed = false)
        val activity = activity()
        click("不同意")
        assertTrue(activity.isFinishing)
        assertFalse(AppStorage(app).isPrivacyAgreementAccepted())
    }

    @Test fun nfcOffShowsAndReadingFollowsWhenSwitchedOn() {
        start(nfcOn = false)
        assertTrue(shown("请先开启系统 NFC"))
        val fake = FakeTag.ndef(message = uri(link))
        tap(fake.tag())
        assertTrue(AppStorage(app).loadScanHistory().isEmpty())
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        idle()
        assertTrue(shown("等待贴卡"))
        tap(fake.tag())
        waitFor("记录详情")
    }

    @Test fun noNfcShowsOnReadAndAccessTabs() {
        start(nfc = false)
        assertTrue(shown("当前设备不支持 NFC"))
        click("门禁卡")
        rule.onNode(isToggleable()).performClick()
        click("读取门禁卡")
        assertTrue(shown("当前设备不支持 NFC。"))
    }

    @Test fun embeddedMediaLinkOpensPreviewFromViewNdefAndRead() {
        val source = File(app.cacheDir, "shot.png")
        source.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val stored = LocalMediaStore(app).copyFile(source, DraftPayloadKind.PICTURE)
        val url = stored.embeddedUrlString
        start(Intent(Intent.ACTION_VIEW, Uri.parse(url), app, MainActivity::class.java))
        assertTrue(shown(stored.displayName))
        click("关闭")
        assertFalse(shown(stored.displayName))
        scenario.close()

        start(Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setClass(app, MainActivity::class.java)
            .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(uri("https://example.com/x"), uri(url))))
        assertTrue(shown(stored.displayName))
        scenario.close()

        start(Intent(Intent.ACTION_VIEW, Uri.parse("xinhongnfc://media/open?id=nope&kind=picture"), app, MainActivity::class.java))
        assertFalse(shown("关闭"))
        tap(FakeTag.ndef(message = uri(url)).tag())
        waitFor(stored.displayName)
    }
}
