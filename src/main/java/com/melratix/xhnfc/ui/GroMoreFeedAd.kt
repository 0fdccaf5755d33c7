/*
 * Shows a feed ad inside Compose by hosting the SDK's native view in a remembered FrameLayout. A
 * DisposableEffect runs a request chain (SDK initialization, load, then render), with delayed
 * retries and a render timeout. Every step checks a shared generation counter and a disposed flag,
 * so callbacks from an older request or a disposed effect are dropped. Each callback hops to the
 * UI thread before touching state. The FeedAdState value set by the chain picks the Box's size and
 * whether a spinner shows.
 */
package com.melratix.xhnfc.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.bytedance.sdk.openadsdk.TTAdDislike
import com.bytedance.sdk.openadsdk.TTFeedAd
import com.bytedance.sdk.openadsdk.TTNativeAd
import com.melratix.xhnfc.ads.GroMoreAds

@Composable
fun GroMoreFeedAd(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // If no Activity is found in the context's wrapper chain, the composable returns and emits
    // nothing.
    val activity = remember(context) { context.findActivity() } ?: return
    val density = LocalDensity.current
    val horizontalPaddingPx = with(density) { 24.dp.roundToPx() }
    // For example, a 1080px-wide screen at density 3 gives a padding of 72px and a width of
    // 1008px; coerceAtLeast keeps the width at least 1.
    val widthPx = remember(context, horizontalPaddingPx) {
        (context.resources.displayMetrics.widthPixels - horizontalPaddingPx).coerceAtLeast(1)
    }
    // The container is kept across recompositions, and the ad view is added to it imperatively
    // from the callbacks below.
    val container = remember(activity) {
        FrameLayout(activity).apply {
            clipChildren = false
            clipToPadding = false
        }
    }
    var state by remember(activity) { mutableStateOf(FeedAdState.Loading) }

    // Changing activity, container or width disposes this run, which destroys its ad, and starts a
    // new request chain.
    DisposableEffect(activity, container, widthPx) {
        val mainHandler = Handler(Looper.getMainLooper())
        var disposed = false
        // Bumped on every new request, hide or dispose so that stale SDK callbacks are ignored.
        var generation = 0
        // Counts startRequest calls across retries and is never reset within one effect run, so it
        // caps the total number of loads.
        var attempt = 0
        var retryRunnable: Runnable? = null
        var renderTimeoutRunnable: Runnable? = null
        var ad: TTFeedAd? = null
        // This is lateinit because retry's runnable refers to startRequest before it is assigned;
        // the assignment below happens before the first call.
        lateinit var startRequest: () -> Unit

        fun cancelPendingWork() {
            retryRunnable?.let(mainHandler::removeCallbacks)
            retryRunnable = null
            renderTimeoutRunnable?.let(mainHandler::removeCallbacks)
            renderTimeoutRunnable = null
        }

        fun clearAd() {
            container.removeAllViews()
            ad?.destroy()
            ad = null
        }

        // Called from the dislike callback. Bumping generation makes any in-flight render or load
        // callback for the destroyed ad discard itself.
        fun hide() {
            activity.runOnUiThread {
                if (disposed) return@runOnUiThread
                generation++
                cancelPendingWork()
                clearAd()
                state = FeedAdState.Hidden
            }
        }

        // A stale generation makes this a no-op, so a timeout and a failure for the same request
        // cannot both schedule a retry.
        fun retry(requestGeneration: Int, reason: String) {
            if (disposed || requestGeneration != generation) return
            generation++
            cancelPendingWork()
            clearAd()
            if (attempt >= MAX_LOAD_ATTEMPTS) {
                Log.w(TAG, "Feed ad hidden after $attempt attempts: $reason")
                state = FeedAdState.Hidden
                return
            }

            // With a failed first attempt, index 0 gives 1500ms, and the second failure gives
            // 4000ms. The third failure hits the limit above and hides the ad, so there are three
            // loads at most.
            val delay = RETRY_DELAYS_MS[(attempt - 1).coerceIn(RETRY_DELAYS_MS.indices)]
            Log.w(TAG, "Feed ad attempt $attempt failed: $reason; retrying in ${delay}ms")
            state = FeedAdState.Loading
            retryRunnable = Runnable {
                // Clears its own reference first, so cancelPendingWork does not try to remove a
                // runnable that has already run.
                retryRunnable = null
                if (!disposed) startRequest()
            }.also { mainHandler.postDelayed(it, delay) }
        }

        fun renderLoadedAd(requestGeneration: Int, loadedAd: TTFeedAd) {
            // A loaded ad that arrives for an outdated request is destroyed rather than shown.
            if (disposed || requestGeneration != generation) {
                loadedAd.destroy()
                return
            }
            clearAd()
            ad = loadedAd
            loadedAd.setActivityForDownloadApp(activity)
            loadedAd.setDislikeCallback(
                activity,
                object : TTAdDislike.DislikeInteractionCallback {
                    override fun onShow() = Unit
                    override fun onSelected(position: Int, value: String?, enforce: Boolean) = hide()
                    override fun onCancel() = Unit
                },
            )
            loadedAd.setExpressRenderListener(
                object : TTNativeAd.ExpressRenderListener {
                    override fun onRenderSuccess(view: View?, width: Float, height: Float, selfRenderView: Boolean) {
                        activity.runOnUiThread {
                            // A render success for an outdated request destroys that ad.
                            if (disposed || requestGeneration != generation) {
                                loadedAd.destroy()
                                return@runOnUiThread
                            }
                            // Rendering finished, so the pending timeout must not fire a retry.
                            renderTimeoutRunnable?.let(mainHandler::removeCallbacks)
                            renderTimeoutRunnable = null
                            val adView = view ?: loadedAd.adView
                            if (adView == null) {
                                retry(requestGeneration, "render succeeded without a view")
                                return@runOnUiThread
                            }
                            (adView.parent as? ViewGroup)?.removeView(adView)
                            container.removeAllViews()
                            container.addView(
                                adView,
                                FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.WRAP_CONTENT,
                                ),
                            )
                            state = FeedAdState.Ready
                        }
                    }
                },
            )
            // The timeout is scheduled before render(), so a render success delivered
            // synchronously still finds and cancels it.
            renderTimeoutRunnable = Runnable {
                renderTimeoutRunnable = null
                retry(requestGeneration, "render timed out")
            }.also { mainHandler.postDelayed(it, RENDER_TIMEOUT_MS) }
            // If render throws, the failure takes the same retry path as a load failure.
            runCatching { loadedAd.render() }.onFailure { error ->
                Log.w(TAG, "Feed ad render threw an exception", error)
                retry(requestGeneration, "render threw ${error.javaClass.simpleName}")
            }
        }

        startRequest = startRequest@{
            if (disposed) return@startRequest
            retryRunnable?.let(mainHandler::removeCallbacks)
            retryRunnable = null
            // Taking a new generation invalidates callbacks from every earlier request.
            val requestGeneration = ++generation
            attempt++
            state = FeedAdState.Loading
            Log.i(TAG, "Loading feed ad, attempt $attempt/$MAX_LOAD_ATTEMPTS")
            // The initialization callback's thread is not known, so its work is moved to the UI
            // thread before state is read or changed.
            GroMoreAds.initialize(activity.applicationContext) { initialized ->
                activity.runOnUiThread {
                    if (disposed || requestGeneration != generation) return@runOnUiThread
                    if (!initialized) {
                        retry(requestGeneration, "SDK initialization failed")
                        return@runOnUiThread
                    }
                    GroMoreAds.loadMoreFeedAd(
                        activity,
                        widthPx,
                        { loadedAd -> activity.runOnUiThread { renderLoadedAd(requestGeneration, loadedAd) } },
                        { code, message ->
                            activity.runOnUiThread {
                                // For example, code 20001 with a blank message gives "load failed
                                // with code=20001".
                                val reason = buildString {
                                    append("load failed")
                                    if (code != null) append(" with code=").append(code)
                                    if (!message.isNullOrBlank()) append(", message=").append(message)
                                }
                                retry(requestGeneration, reason)
                            }
                        },
                    )
                }
            }
        }

        startRequest()

        // Marking the run disposed and bumping generation makes late callbacks destroy their ads
        // instead of touching the container.
        onDispose {
            disposed = true
            generation++
            cancelPendingWork()
            clearAd()
        }
    }

    Box(
        modifier = when (state) {
            FeedAdState.Ready -> modifier.fillMaxWidth().heightIn(min = 1.dp)
            FeedAdState.Loading -> modifier.fillMaxWidth().heightIn(min = 96.dp)
            FeedAdState.Hidden -> modifier.height(0.dp)
        },
        contentAlignment = Alignment.Center,
    ) {
        AndroidView(
            modifier = Modifier.fillMaxWidth(),
            factory = { container },
        )
        if (state == FeedAdState.Loading) {
            CircularProgressIndicator()
        }
    }
}

/**
 * Walks down ContextWrapper base contexts until it finds an Activity. It returns null if the chain
 * ends without one.
 */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

private const val TAG = "GroMoreFeedAd"
private const val MAX_LOAD_ATTEMPTS = 3
private const val RENDER_TIMEOUT_MS = 10_000L
/**
 * These are indexed by attempt minus one. The index is clamped, so the last entry would also cover
 * any attempt past the second.
 */
private val RETRY_DELAYS_MS = longArrayOf(1_500L, 4_000L)
