// Stand-in for the ad SDK: a plain local substitute, since the real ad service is not served here.
package com.bytedance.sdk.openadsdk.mediation.init

import org.json.JSONObject

class MediationConfig private constructor(val customLocalConfig: JSONObject?) {
    class Builder {
        private var customLocalConfig: JSONObject? = null

        fun setCustomLocalConfig(config: JSONObject?): Builder = apply { customLocalConfig = config }

        fun build(): MediationConfig = MediationConfig(customLocalConfig)
    }
}
