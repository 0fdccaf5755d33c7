// Stand-in for the ad SDK: a plain local substitute, since the real ad service is not served here.
package com.bytedance.sdk.openadsdk

import com.bytedance.sdk.openadsdk.mediation.init.MediationConfig

class TTAdConfig private constructor(
    val appId: String?,
    val appName: String?,
    val isUseMediation: Boolean,
    val isDebug: Boolean,
    val themeStatus: Int,
    val isSupportMultiProcess: Boolean,
    val customController: TTCustomController?,
    val mediationConfig: MediationConfig?,
) {
    class Builder {
        private var appId: String? = null
        private var appName: String? = null
        private var useMediation = false
        private var debug = false
        private var themeStatus = 0
        private var supportMultiProcess = false
        private var customController: TTCustomController? = null
        private var mediationConfig: MediationConfig? = null

        fun appId(appId: String?): Builder = apply { this.appId = appId }
        fun appName(appName: String?): Builder = apply { this.appName = appName }
        fun useMediation(useMediation: Boolean): Builder = apply { this.useMediation = useMediation }
        fun debug(debug: Boolean): Builder = apply { this.debug = debug }
        fun themeStatus(themeStatus: Int): Builder = apply { this.themeStatus = themeStatus }
        fun supportMultiProcess(support: Boolean): Builder = apply { supportMultiProcess = support }
        fun customController(controller: TTCustomController?): Builder = apply { customController = controller }
        fun setMediationConfig(config: MediationConfig?): Builder = apply { mediationConfig = config }

        fun build(): TTAdConfig = TTAdConfig(
            appId, appName, useMediation, debug, themeStatus, supportMultiProcess, customController, mediationConfig,
        )
    }
}
