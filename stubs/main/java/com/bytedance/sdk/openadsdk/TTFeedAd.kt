// Stand-in for the ad SDK: a plain local substitute, since the real ad service is not served here.
package com.bytedance.sdk.openadsdk

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.TextView

interface TTFeedAd : TTNativeAd

/**
 * The one ad the stand-in serves: render() reports a plain "广告" placeholder view. The callbacks
 * it is given are kept, so a test can fire them.
 */
class PlaceholderFeedAd internal constructor(
    private val context: Context,
    private val widthPixels: Int,
) : TTFeedAd {
    var activity: Activity? = null
        private set
    var dislikeCallback: TTAdDislike.DislikeInteractionCallback? = null
        private set
    var renderListener: TTNativeAd.ExpressRenderListener? = null
        private set
    var isDestroyed = false
        private set

    private val heightPixels: Int
        get() = (72 * context.resources.displayMetrics.density).toInt()

    override val adView: View by lazy {
        TextView(context).apply {
            text = "广告"
            gravity = Gravity.CENTER
            setTextColor(Color.DKGRAY)
            setBackgroundColor(Color.rgb(0xF2, 0xF2, 0xF2))
            minHeight = heightPixels
        }
    }

    override fun setActivityForDownloadApp(activity: Activity) {
        this.activity = activity
    }

    override fun setDislikeCallback(activity: Activity, callback: TTAdDislike.DislikeInteractionCallback) {
        dislikeCallback = callback
    }

    override fun setExpressRenderListener(listener: TTNativeAd.ExpressRenderListener) {
        renderListener = listener
    }

    override fun render() {
        renderListener?.onRenderSuccess(adView, widthPixels.toFloat(), heightPixels.toFloat(), false)
    }

    override fun destroy() {
        isDestroyed = true
    }

    companion object {
        @Volatile
        var lastServed: PlaceholderFeedAd? = null
            internal set
    }
}
