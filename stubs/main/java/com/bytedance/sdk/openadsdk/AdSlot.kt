// Stand-in for the ad SDK: a plain local substitute, since the real ad service is not served here.
package com.bytedance.sdk.openadsdk

import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot

class AdSlot private constructor(
    val codeId: String?,
    val imgAcceptedWidth: Int,
    val imgAcceptedHeight: Int,
    val adCount: Int,
    val mediationAdSlot: MediationAdSlot?,
) {
    class Builder {
        private var codeId: String? = null
        private var width = 0
        private var height = 0
        private var adCount = 1
        private var mediationAdSlot: MediationAdSlot? = null

        fun setCodeId(codeId: String?): Builder = apply { this.codeId = codeId }

        fun setImageAcceptedSize(width: Int, height: Int): Builder = apply {
            this.width = width
            this.height = height
        }

        fun setAdCount(adCount: Int): Builder = apply { this.adCount = adCount }

        fun setMediationAdSlot(slot: MediationAdSlot?): Builder = apply { mediationAdSlot = slot }

        fun build(): AdSlot = AdSlot(codeId, width, height, adCount, mediationAdSlot)
    }
}
