/*
 * Wraps the ad SDK: initialize starts it once and queues each caller's completion callback while a
 * start is in progress, and loadMoreFeedAd asks for one feed ad only after the SDK reports ready.
 * The SDK config is built from fixed app values, an optional mediation config read from a bundled
 * raw JSON resource, and a controller that denies device-data access and limits personalised ads.
 * The lock guards the callback list and the in-flight flag that initialize and
 * finishInitialization share. finishInitialization delivers the result to every queued callback
 * outside that lock.
 */
package com.melratix.xhnfc.ads

import android.app.Activity
import android.content.Context
import android.util.Log
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTCustomController
import com.bytedance.sdk.openadsdk.TTFeedAd
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot
import com.bytedance.sdk.openadsdk.mediation.init.MediationConfig
import com.bytedance.sdk.openadsdk.mediation.init.MediationPrivacyConfig
import com.melratix.xhnfc.R
import org.json.JSONObject

object GroMoreAds {
    private const val TAG = "GroMoreAds"
    // 对应 raw/gromore_site_config_5854260.json（GroMore + 穿山甲聚合）
    private const val APP_ID = "YOUR_GROMORE_APP_ID"
    private const val APP_NAME = "NFC 物料"
    private const val MORE_FEED_AD_ID = "YOUR_FEED_AD_CODE_ID"

    /**
     * Guards initializationCallbacks and initializationInFlight, which are read and written only
     * inside blocks synchronized on this object.
     */
    private val initializationLock = Any()
    /**
     * Callbacks waiting on the current start attempt; finishInitialization drains and clears them
     * in one locked step, so each queued callback runs once.
     */
    private val initializationCallbacks = mutableListOf<(Boolean) -> Unit>()
    /**
     * True from the moment one caller takes on the start until finishInitialization resets it, so
     * callers arriving meanwhile only queue.
     */
    private var initializationInFlight = false

    fun initialize(context: Context, onComplete: (Boolean) -> Unit) {
        // Fast path that skips the lock when the SDK is already running.
        if (TTAdSdk.isSdkReady()) {
            onComplete(true)
            return
        }

        // The pair is (already ready, this caller must start the SDK); for example, a second
        // caller arriving mid-start gets (false, false) and simply waits in the queue.
        val (readyMeanwhile, startsInitialization) = synchronized(initializationLock) {
            // Checked again under the lock because another start may have finished between the
            // fast path and here.
            if (TTAdSdk.isSdkReady()) {
                return@synchronized true to false
            }
            initializationCallbacks += onComplete
            if (initializationInFlight) {
                return@synchronized false to false
            }
            initializationInFlight = true
            false to true
        }

        if (readyMeanwhile) {
            onComplete(true)
            return
        }
        if (!startsInitialization) {
            return
        }

        // An exception from init or start is treated as a failed start, so queued callbacks still
        // receive false and the flag is cleared for a later retry.
        runCatching {
            TTAdSdk.init(context.applicationContext, buildConfig(context))
            TTAdSdk.start(object : TTAdSdk.Callback {
                override fun success() {
                    Log.i(TAG, "SDK initialization succeeded")
                    finishInitialization(true)
                }

                override fun fail(code: Int, message: String?) {
                    Log.w(TAG, "SDK initialization failed: code=$code, message=$message")
                    finishInitialization(false)
                }
            })
        }.onFailure { throwable ->
            Log.w(TAG, "SDK initialization threw an exception", throwable)
            finishInitialization(false)
        }
    }

    fun loadMoreFeedAd(
        activity: Activity,
        widthPixels: Int,
        onLoaded: (TTFeedAd) -> Unit,
        onError: (code: Int?, message: String?) -> Unit,
    ) {
        // Requests made before initialization has succeeded fail at once with a null code.
        if (!TTAdSdk.isSdkReady()) {
            onError(null, "SDK is not ready")
            return
        }

        val adSlot = AdSlot.Builder()
            .setCodeId(MORE_FEED_AD_ID)
            .setImageAcceptedSize(widthPixels.coerceAtLeast(1), 0)
            .setAdCount(1)
            .setMediationAdSlot(
                MediationAdSlot.Builder()
                    .setMuted(true)
                    .setExtraObject("show_adn_load_error_detail", true)
                    .build(),
            )
            .build()

        TTAdSdk.getAdManager()
            .createAdNative(activity)
            .loadFeedAd(adSlot, object : TTAdNative.FeedAdListener {
                override fun onError(code: Int, message: String?) {
                    Log.w(TAG, "Feed ad load failed: code=$code, message=$message")
                    onError(code, message)
                }

                override fun onFeedAdLoad(ads: MutableList<TTFeedAd>?) {
                    // A null or empty list is reported through onError with a null code, the same
                    // as a load that returned nothing.
                    val ad = ads?.firstOrNull()
                    if (ad == null) {
                        val message = "Feed ad load returned no ads"
                        Log.w(TAG, message)
                        onError(null, message)
                        return
                    }

                    Log.i(TAG, "Feed ad loaded")
                    // Only one ad is requested, but any extra ads returned are destroyed so that
                    // just the first reaches the caller.
                    ads.drop(1).forEach { extraAd ->
                        extraAd.destroy()
                    }
                    onLoaded(ad)
                }
            })
    }

    private fun finishInitialization(success: Boolean) {
        // The list is copied and cleared under the lock and the callbacks run outside it. A
        // callback that calls initialize again after a failure therefore starts a fresh attempt
        // instead of joining the finished one.
        val callbacks = synchronized(initializationLock) {
            initializationInFlight = false
            initializationCallbacks.toList().also { initializationCallbacks.clear() }
        }
        callbacks.forEach { callback -> callback(success) }
    }

    private fun buildConfig(context: Context): TTAdConfig {
        val builder = TTAdConfig.Builder()
            .appId(APP_ID)
            .appName(APP_NAME)
            .useMediation(true)
            .debug(false)
            .themeStatus(0)
            .supportMultiProcess(false)
            .customController(privacyController())

        // The mediation config is optional; if the resource can't be read or parsed, the SDK is
        // configured without it.
        localMediationConfig(context)?.let(builder::setMediationConfig)
        return builder.build()
    }

    private fun localMediationConfig(context: Context): MediationConfig? {
        // Read and JSON errors are logged and turned into null rather than thrown.
        return runCatching {
            val raw = context.resources.openRawResource(R.raw.gromore_site_config_5854260)
                .bufferedReader()
                .use { it.readText() }
            val customLocalConfig = JSONObject(raw)
            MediationConfig.Builder()
                .setCustomLocalConfig(customLocalConfig)
                .build()
        }.onFailure { throwable ->
            Log.w(TAG, "Unable to read bundled mediation config", throwable)
        }.getOrNull()
    }

    /**
     * Every device-data permission is denied, OAID use is off, and personalised ads are limited.
     */
    private fun privacyController(): TTCustomController {
        return object : TTCustomController() {
            override fun isCanUseLocation(): Boolean = false
            override fun isCanUsePhoneState(): Boolean = false
            override fun isCanUseWriteExternal(): Boolean = false
            override fun isCanUseWifiState(): Boolean = false
            override fun isCanUseAndroidId(): Boolean = false
            override fun isCanUsePermissionRecordAudio(): Boolean = false
            override fun isCanUseMessage(): Boolean = false
            override fun alist(): Boolean = false

            override fun getMediationPrivacyConfig(): MediationPrivacyConfig {
                return object : MediationPrivacyConfig() {
                    override fun isCanUseOaid(): Boolean = false
                    override fun isLimitPersonalAds(): Boolean = true
                    override fun isProgrammaticRecommend(): Boolean = true
                }
            }
        }
    }
}
