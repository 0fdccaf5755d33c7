// Stand-in for the ad SDK: a plain local substitute, since the real ad service is not served here.
package com.bytedance.sdk.openadsdk

interface TTAdNative {
    fun loadFeedAd(adSlot: AdSlot, listener: FeedAdListener)

    interface FeedAdListener {
        fun onError(code: Int, message: String?)
        fun onFeedAdLoad(ads: MutableList<TTFeedAd>?)
    }
}
