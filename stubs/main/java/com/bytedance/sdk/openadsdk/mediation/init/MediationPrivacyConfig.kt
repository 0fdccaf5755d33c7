// Stand-in for the ad SDK: a plain local substitute, since the real ad service is not served here.
package com.bytedance.sdk.openadsdk.mediation.init

open class MediationPrivacyConfig {
    open fun isCanUseOaid(): Boolean = true
    open fun isLimitPersonalAds(): Boolean = false
    open fun isProgrammaticRecommend(): Boolean = true
}
