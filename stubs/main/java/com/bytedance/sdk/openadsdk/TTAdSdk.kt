// Stand-in for the ad SDK: a plain local substitute, since the real ad service is not served here.
package com.bytedance.sdk.openadsdk

import android.content.Context

object TTAdSdk {
    interface Callback {
        fun success()
        fun fail(code: Int, message: String?)
    }

    @Volatile
    private var ready = false

    @Volatile
    var config: TTAdConfig? = null
        private set

    fun init(context: Context, config: TTAdConfig) {
        this.config = config
    }

    fun start(callback: Callback) {
        if (config == null) {
            callback.fail(NOT_READY_CODE, "SDK 未初始化")
            return
        }
        ready = true
        callback.success()
    }

    fun isSdkReady(): Boolean = ready

    fun getAdManager(): TTAdManager = AdManager

    /** Test hook: back to the state before init. */
    fun reset() {
        ready = false
        config = null
        PlaceholderFeedAd.lastServed = null
    }

    private const val NOT_READY_CODE = 4000

    private object AdManager : TTAdManager {
        override fun createAdNative(context: Context): TTAdNative = object : TTAdNative {
            // Serves a placeholder built locally, with no network request, unlike the real SDK,
            // which fetches feed ads from its ad service.
            override fun loadFeedAd(adSlot: AdSlot, listener: TTAdNative.FeedAdListener) {
                if (!ready) {
                    listener.onError(NOT_READY_CODE, "SDK 未初始化")
                    return
                }
                val ad = PlaceholderFeedAd(context, adSlot.imgAcceptedWidth.coerceAtLeast(1))
                PlaceholderFeedAd.lastServed = ad
                listener.onFeedAdLoad(mutableListOf(ad))
            }
        }
    }
}
