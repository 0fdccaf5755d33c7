// Stand-in for the ad SDK: a plain local substitute, since the real ad service is not served here.
package com.bytedance.sdk.openadsdk

import android.content.Context

interface TTAdManager {
    fun createAdNative(context: Context): TTAdNative
}
