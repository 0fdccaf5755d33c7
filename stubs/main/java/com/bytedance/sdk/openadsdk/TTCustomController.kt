// Stand-in for the ad SDK: a plain local substitute, since the real ad service is not served here.
package com.bytedance.sdk.openadsdk

import com.bytedance.sdk.openadsdk.mediation.init.MediationPrivacyConfig

open class TTCustomController {
    open fun isCanUseLocation(): Boolean = true
    open fun isCanUsePhoneState(): Boolean = true
    open fun isCanUseWriteExternal(): Boolean = true
    open fun isCanUseWifiState(): Boolean = true
    open fun isCanUseAndroidId(): Boolean = true
    open fun isCanUsePermissionRecordAudio(): Boolean = true
    open fun isCanUseMessage(): Boolean = true
    open fun alist(): Boolean = true
    open fun getMediationPrivacyConfig(): MediationPrivacyConfig? = null
}
