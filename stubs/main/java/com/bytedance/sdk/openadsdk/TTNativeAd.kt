// Stand-in for the ad SDK: a plain local substitute, since the real ad service is not served here.
package com.bytedance.sdk.openadsdk

import android.app.Activity
import android.view.View

interface TTNativeAd {
    val adView: View?

    fun setActivityForDownloadApp(activity: Activity)
    fun setDislikeCallback(activity: Activity, callback: TTAdDislike.DislikeInteractionCallback)
    fun setExpressRenderListener(listener: ExpressRenderListener)
    fun render()
    fun destroy()

    interface ExpressRenderListener {
        fun onRenderSuccess(view: View?, width: Float, height: Float, selfRenderView: Boolean)
    }
}
