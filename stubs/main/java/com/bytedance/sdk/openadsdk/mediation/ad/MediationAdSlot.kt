// Stand-in for the ad SDK: a plain local substitute, since the real ad service is not served here.
package com.bytedance.sdk.openadsdk.mediation.ad

class MediationAdSlot private constructor(val isMuted: Boolean, val extraObject: Map<String, Any?>) {
    class Builder {
        private var muted = false
        private val extraObject = linkedMapOf<String, Any?>()

        fun setMuted(muted: Boolean): Builder = apply { this.muted = muted }

        fun setExtraObject(key: String, value: Any?): Builder = apply { extraObject[key] = value }

        fun build(): MediationAdSlot = MediationAdSlot(muted, extraObject.toMap())
    }
}
