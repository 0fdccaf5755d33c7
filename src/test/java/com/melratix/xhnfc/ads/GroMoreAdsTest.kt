package com.melratix.xhnfc.ads

import android.app.Activity
import androidx.test.core.app.ApplicationProvider
import com.bytedance.sdk.openadsdk.PlaceholderFeedAd
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTFeedAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GroMoreAdsTest {
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Before
    fun resetSdk() = TTAdSdk.reset()

    @Test
    fun initializeStartsTheSdkWithPrivacyLimitedConfig() {
        val results = mutableListOf<Boolean>()
        GroMoreAds.initialize(ApplicationProvider.getApplicationContext()) { results += it }
        GroMoreAds.initialize(ApplicationProvider.getApplicationContext()) { results += it }
        assertEquals(listOf(true, true), results)
        val config = TTAdSdk.config!!
        assertFalse(config.customController!!.isCanUseLocation())
        assertEquals(true, config.customController!!.getMediationPrivacyConfig()!!.isLimitPersonalAds())
        assertNotNull(config.mediationConfig?.customLocalConfig)
    }

    @Test
    fun feedAdLoadsOnlyOnceTheSdkIsReady() {
        val errors = mutableListOf<Pair<Int?, String?>>()
        var loaded: TTFeedAd? = null
        GroMoreAds.loadMoreFeedAd(activity, 320, { loaded = it }) { code, message -> errors += code to message }
        assertEquals(listOf<Pair<Int?, String?>>(null to "SDK is not ready"), errors)

        GroMoreAds.initialize(activity) {}
        GroMoreAds.loadMoreFeedAd(activity, 320, { loaded = it }) { code, message -> errors += code to message }
        assertSame(PlaceholderFeedAd.lastServed, loaded)
        assertEquals(1, errors.size)
    }
}
