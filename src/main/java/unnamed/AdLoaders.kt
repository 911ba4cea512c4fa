/*
 * AdLoaders is the single entry point for loading and showing splash, reward, feed and
 * interstitial ads. Most public start methods first check AdConfig in a fixed order: SDK
 * initialised, then VIP, then normal mode. They then build a loader, a renderer and a render
 * callback and hand all three to loadAndRenderAd. That method either reuses a matching ad from the
 * in-memory pool or launches the loader in the process-wide coroutine scope. Feed ads are tracked
 * in a per-activity AdAutoRelease so they can be released together later. Load failures are turned
 * into the caller's finished or invalid callback, so callers always get a way to continue.
 */
package unnamed

import android.app.Activity
import android.view.ViewGroup
import android.widget.Toast
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.hncj.android.ad.core.AdConfig
import kotlinx.coroutines.launch
import java.util.WeakHashMap

object AdLoaders {

    /**
     * Holds ads loaded ahead of time. Only preloadInterstitialAd adds to it, and loadAndRenderAd
     * removes an entry once that entry has been handed to a renderer.
     */
    private val adPool: MutableList<Ad> = ArrayList()
    /**
     * Keyed weakly by Activity, so an entry disappears once its activity is garbage collected,
     * without any explicit removal. Each activity gets one AdAutoRelease, shared by every feed ad
     * shown in it.
     */
    private val autoReleaseMap = WeakHashMap<Activity, AdAutoRelease>()
    /**
     * Lazily takes the process lifecycle's scope, which lives as long as the app process rather
     * than one screen. Its coroutines run on the main dispatcher, and a load started here is not
     * cancelled when the requesting activity finishes.
     */
    private val appScope: LifecycleCoroutineScope by lazy {
        ProcessLifecycleOwner.get().lifecycleScope
    }

    /**
     * Skips every AdConfig check. It serves as the splash fallback when the app is not in normal
     * mode, and a load failure ends in onAdFinished so the splash flow can move on.
     */
    fun startLocalSplashAd(
        activity: Activity,
        adContainer: ViewGroup,
        onAdLoaded: (ad: Ad) -> Unit = {},
        onAdShow: () -> Unit = {},
        onAdFinished: () -> Unit = {}
    ) {
        // ad load
        val adLoader = LocalSplashAdLoader()
        // ad render
        val renderer = LocalSplashAdRenderer(activity, adContainer)
        // render callback
        val renderCallback = LocalSplashCallback(activity, onAdShow, onAdFinished)
        loadAndRenderAd(
            activity, adLoader, renderer, renderCallback,
            onAdLoaded = onAdLoaded, onAdLoadFailed = {
                onAdFinished.invoke()
            }
        )
    }

    /**
     * The order of the checks decides the outcome. An uninitialised SDK calls onInvalid(0). A VIP
     * gets onReward at once with no ad, and this check comes before the mode check. Non-normal
     * mode switches to the local reward ad, which gets no onAdShow. Otherwise a network reward ad
     * is loaded.
     */
    fun startRewardAd(
        activity: Activity,
        onAdShow: () -> Unit = {},
        onReward: () -> Unit = {},
        onInvalid: (errorCode: Int) -> Unit = {}
    ) {
        if (!AdConfig.isSdkInit()) {
            AdLogger.log("CJAdSdk.AdLoad", "Sdk is not init, just return. ")
            onInvalid.invoke(0)
            return
        }
        if (AdConfig.isVip()) {
            AdLogger.log("CJAdSdk.AdLoad", "load reward ad , isVip true , skip load ad.}")
            onReward.invoke()
            return
        }
        if (!AdConfig.isNormalMode()) {
            AdLogger.log("CJAdSdk.AdLoad", "Ad will not load, isVip ${AdConfig.isVip()}, isBlack ${AdConfig.isBlack()}")
            startLocalRewardAd(activity, onReward, onInvalid)
            return
        }

        // ad load
        val adLoader = RewardAdLoader()
        // ad render
        val renderer = RewardAdRenderer(activity)
        // render callback
        val renderCallback = RewardCallbackImpl(activity, onAdShow, onReward, onInvalid)
        // Nobody listens for the loaded ad here. A failure passes the loader's error code straight
        // through to onInvalid.
        loadAndRenderAd(
            activity, adLoader, renderer, renderCallback,
            onAdLoaded = {}, onAdLoadFailed = {
                onInvalid.invoke(it)
            }
        )
    }

    /**
     * When the SDK is not initialised, or the user is a VIP, onAdFinished fires immediately so the
     * splash screen is not held open. isColdLaunch and the container are only passed to
     * SplashAdLoader.
     */
    fun startSplashAd(
        activity: Activity,
        adContainer: ViewGroup,
        isColdLaunch: Boolean = true,
        onAdLoaded: (ad: Ad) -> Unit = {},
        onAdShow: () -> Unit = {},
        onAdFinished: () -> Unit = {},
    ) {
        if (!AdConfig.isSdkInit()) {
            AdLogger.log("CJAdSdk.AdLoad", "Sdk is not init, just return. ")
            onAdFinished()
            return
        }
        if (AdConfig.isVip()) {
            AdLogger.log("CJAdSdk.AdLoad", "load splash ad , isVip true , skip load ad.}")
            onAdFinished()
            return
        }
        // Outside normal mode, the same callbacks are handed to the local splash ad.
        if (!AdConfig.isNormalMode()) {
            AdLogger.log("CJAdSdk.AdLoad", "in black mode, start to load local SplashAd")
            startLocalSplashAd(
                activity = activity,
                adContainer = adContainer,
                onAdLoaded = onAdLoaded,
                onAdShow = onAdShow,
                onAdFinished = onAdFinished
            )
            return
        }

        // ad load
        val adLoader = SplashAdLoader(isColdLaunch, adContainer)
        // ad render
        val renderer = SplashAdRenderer(adContainer)
        // render callback
        val renderCallback = SplashCallback(activity, onAdShow, onAdFinished)
        loadAndRenderAd(
            activity, adLoader, renderer, renderCallback,
            onAdLoaded = onAdLoaded, onAdLoadFailed = {
                onAdFinished.invoke()
            }
        )
    }

    /**
     * Has no AdConfig checks. templateId selects the test feed ad, and the ad is registered for
     * auto release like the other feed paths.
     */
    fun startTestLocalFeedId(
        activity: Activity,
        templateId: String,
        adContainer: ViewGroup,
        onAdLoaded: (ad: Ad) -> Unit = {},
        onAdShown: (ad: Ad, w: Int, h: Int) -> Unit = { _, _, _ -> },
        onAdFinished: () -> Unit = {},
    ) {
        // 注册自动 dispose
        val adAutoRelease = getOrCreateAutoRelease(activity)
        // ad load
        val adLoader = TestFeedAdLoader(templateId)
        // ad render
        val renderer = LocalFeedAdRenderer(activity, adContainer)
        // render callback
        val renderCallback = TestLocalFeedCallback(onAdShown, adAutoRelease, onAdFinished)
        loadAndRenderAd(
            activity, adLoader, renderer, renderCallback,
            onAdLoaded = onAdLoaded, onAdLoadFailed = {
                onAdFinished.invoke()
            }
        )
    }

    /**
     * Has no AdConfig checks and no auto-release registration, unlike the feed test path.
     */
    fun startTestLocalInterstitialAd(
        activity: Activity,
        templateId: String,
        onAdLoaded: (ad: Ad) -> Unit = {},
        onAdShow: () -> Unit = {},
        onAdFinished: () -> Unit = {}
    ) {

        // ad load
        val adLoader = TestInterstitialAdLoader(templateId)
        // ad render
        val renderer = InterstitialAdRenderer(activity)
        // render callback
        val renderCallback = TestLocalInterstitialCallback(onAdShow, onAdFinished)
        loadAndRenderAd(
            activity, adLoader, renderer, renderCallback,
            onAdLoaded = onAdLoaded, onAdLoadFailed = {
                onAdFinished.invoke()
            }
        )
    }


    /**
     * The reified AD lets the pool lookup filter by the renderer's runtime ad type. For example,
     * with a pool of [A, B] where both match, B is picked. A pooled ad is handled synchronously on
     * the caller's thread. Without a pooled ad, the loader runs in appScope and the callbacks fire
     * from that coroutine.
     */
    private inline fun <reified AD : Ad, RenderCallback : AdRenderCallback> loadAndRenderAd(
        activity: Activity,
        adLoader: AdLoader,
        renderer: AdRenderer<AD, RenderCallback>,
        renderCallback: RenderCallback,
        crossinline onAdLoaded: (ad: AD) -> Unit,
        crossinline onAdLoadFailed: (errorCode: Int) -> Unit,
    ) {
        // reuse the most recently pooled ad of the requested type
        val targetAd = adPool.lastOrNull { it is AD } as AD?
        targetAd?.let {
            AdLogger.log("CJAdSdk.AdLoad", "load ad success from adPool. ")
            onAdLoaded(it)
            renderer.render(it, renderCallback)
            // Removal happens only after rendering, so a later call gets the next-older match or
            // falls through to a fresh load.
            adPool.remove(it)
        } ?: run {
            AdLogger.log("CJAdSdk.AdLoad", "start to load ad . ")
            appScope.launch {
                when (val result = adLoader.load(activity)) {
                    is LoadResult.Success -> {
                        // The cast to AD is unchecked. The loader passed in must produce the
                        // renderer's ad type.
                        val ad = result.ad as AD
                        onAdLoaded(ad)
                        renderer.render(ad, renderCallback)
                    }
                    is LoadResult.Failure -> onAdLoadFailed(result.code)
                }
            }
        }
    }


    /**
     * Loads without rendering, and pairs with renderFeedAd. The uninitialised and VIP cases fail
     * with code -1 and a message. The pool is never consulted.
     */
    @JvmStatic
    fun loadFeedAd(
        activity: Activity,
        expectedWidth: Int = 0,
        onAdLoaded: (ad: Ad) -> Unit = {},
        onAdLoadFailed: (code: Int, message: String?) -> Unit = { _, _ -> },
    ) {
        if (!AdConfig.isSdkInit()) {
            AdLogger.log("CJAdSdk.AdLoad", "Sdk is not init, just return. ")
            onAdLoadFailed(-1, "sdk is not init")
            return
        }
        if (AdConfig.isVip()) {
            AdLogger.log("CJAdSdk.AdLoad", "load feed ad , isVip true , skip load ad.}")
            onAdLoadFailed(-1, "isVip , skip ad load.")
            return
        }
        appScope.launch {
            // The mode is read when the coroutine runs. A width of 0 or less falls back to screen
            // width: expectedWidth 0 on a 1080px screen yields FeedAdLoader(1080). The local
            // loader ignores width.
            val adLoader = if (AdConfig.isNormalMode()) {
                val width = if (expectedWidth <= 0) ScreenUtil.screenWidth(activity) else expectedWidth
                FeedAdLoader(width)
            } else {
                LocalFeedAdLoader()
            }
            when (val result = adLoader.load(activity)) {
                is LoadResult.Success -> onAdLoaded(result.ad)
                is LoadResult.Failure -> onAdLoadFailed(result.code, result.message)
            }
        }
    }

    /**
     * Renders an ad obtained from loadFeedAd. The callback tracks the ad in the activity's
     * AdAutoRelease when it is shown and untracks it when closed, so removeCurrentFeedAd only
     * affects ads that are shown and not yet closed.
     */
    @JvmStatic
    fun renderFeedAd(
        activity: Activity,
        adContainer: ViewGroup,
        ad: Ad,
        onAdShown: (ad: Ad, w: Int, h: Int) -> Unit = { _, _, _ -> },
        onAdFinished: () -> Unit = {},
    ) {
        val adAutoRelease = getOrCreateAutoRelease(activity)
        val renderCallback = object : AdRenderCallback {
            override fun onShown(ad: Ad, width: Int, height: Int) {
                onAdShown(ad, width, height)
                adAutoRelease.track(ad)
            }

            override fun onClosed(ad: Ad) {
                onAdFinished()
                adAutoRelease.untrack(ad)
            }
        }

        // Any ad that is neither a FeedAd nor a LocalFeedAd matches no branch. Nothing is rendered
        // and neither callback fires.
        when (ad) {
            is FeedAd -> FeedAdRenderer(activity, adContainer).render(ad, renderCallback)
            is LocalFeedAd -> LocalFeedAdRenderer(activity, adContainer).render(ad, renderCallback)
        }

    }

    /**
     * Uses the same gates as splash. The uninitialised and VIP cases finish immediately, and
     * non-normal mode delegates to startLocalFeedAd with the same callbacks.
     */
    @JvmStatic
    fun startFeedAd(
        activity: Activity,
        adContainer: ViewGroup,
        onAdLoaded: (ad: Ad) -> Unit = {},
        onAdShown: (ad: Ad, w: Int, h: Int) -> Unit = { _, _, _ -> },
        onAdFinished: () -> Unit = {},
    ) {
        if (!AdConfig.isSdkInit()) {
            AdLogger.log("CJAdSdk.AdLoad", "Sdk is not init, just return. ")
            onAdFinished()
            return
        }
        if (AdConfig.isVip()) {
            AdLogger.log("CJAdSdk.AdLoad", "load feed ad , isVip true , skip load ad.}")
            onAdFinished()
            return
        }
        if (!AdConfig.isNormalMode()) {
            AdLogger.log("CJAdSdk.AdLoad", "load local feed ad , isVip ${AdConfig.isVip()}, isBlack ${AdConfig.isBlack()}")
            startLocalFeedAd(activity, adContainer, onAdLoaded, onAdShown, onAdFinished)
            return
        }
        // Width is the container's width minus its start and end padding. For example, 1000 with
        // 24 on each side gives 952. A result of 0 or less, as with an unmeasured view, falls back
        // to screen width.
        fun showFeedAd(innerActivity: Activity, innerContainer: ViewGroup) {
            val expectedWidth = (innerContainer.width - innerContainer.paddingStart - innerContainer.paddingEnd)
                .takeIf { it > 0 } ?: ScreenUtil.screenWidth(innerActivity)
            AdLogger.log(
                "CJAdSdk.AdLoad.Feed",
                "startFeedAd calculated width $expectedWidth, screenWidth = ${ScreenUtil.screenWidth(innerActivity)}"
            )

            // 注册自动 dispose
            val adAutoRelease = getOrCreateAutoRelease(innerActivity)
            // ad load
            val adLoader = FeedAdLoader(expectedWidth)
            // ad render
            val renderer = FeedAdRenderer(innerActivity, innerContainer)
            // render callback
            val renderCallback = FeedAdCallback(onAdShown, adAutoRelease, onAdFinished)
            loadAndRenderAd(
                innerActivity, adLoader, renderer, renderCallback,
                onAdLoaded = onAdLoaded, onAdLoadFailed = {
                    onAdFinished.invoke()
                }
            )
        }

        // A laid-out container already has a real width. Otherwise, posting defers the work to the
        // view's message queue so layout can run first and the width is measured.
        if (adContainer.isLaidOut) {
            showFeedAd(activity, adContainer)
            return
        }
        adContainer.post {
            showFeedAd(activity, adContainer)
        }
    }

    /**
     * Uses InterstitialAdLoader(false), while preloading uses true. An ad from
     * preloadInterstitialAd is reused here when it is an instance of this renderer's ad type.
     */
    fun startInterstitialAd(
        activity: Activity,
        onAdLoaded: (ad: Ad) -> Unit = {},
        onAdShow: () -> Unit = {},
        onAdFinished: () -> Unit = {}
    ) {
        if (!AdConfig.isSdkInit()) {
            AdLogger.log("CJAdSdk.AdLoad", "Sdk is not init, just return. ")
            onAdFinished()
            return
        }
        if (AdConfig.isVip()) {
            AdLogger.log("CJAdSdk.AdLoad", "load interstitial ad , isVip true , skip load ad.}")
            onAdFinished()
            return
        }
        if (!AdConfig.isNormalMode()) {
            AdLogger.log("CJAdSdk.AdLoad", "in black mode, start to load local InterstitialAd")
            startLocalInterstitialAd(activity, onAdLoaded, onAdShow, onAdFinished)
            return
        }
        // ad load
        val adLoader = InterstitialAdLoader(false)
        // ad render
        val renderer = InterstitialAdLoadedRenderer(activity)
        // render callback
        val renderCallback = InterstitialCallback(activity, onAdShow, onAdFinished)
        loadAndRenderAd(
            activity, adLoader, renderer, renderCallback,
            onAdLoaded = onAdLoaded, onAdLoadFailed = {
                onAdFinished.invoke()
            }
        )
    }

    /**
     * Skips the AdConfig checks and is reached from startFeedAd outside normal mode. It still
     * registers the activity's AdAutoRelease.
     */
    fun startLocalFeedAd(
        activity: Activity,
        adContainer: ViewGroup,
        onAdLoaded: (ad: Ad) -> Unit = {},
        onAdShown: (ad: Ad, w: Int, h: Int) -> Unit = { _, _, _ -> },
        onAdFinished: () -> Unit = {},
    ) {
        // 注册自动 dispose
        val adAutoRelease = getOrCreateAutoRelease(activity)
        // ad load
        val adLoader = LocalFeedAdLoader()
        // ad render
        val renderer = LocalFeedAdRenderer(activity, adContainer)
        // render callback
        val renderCallback = LocalFeedCallback(onAdShown, adAutoRelease, onAdFinished)
        loadAndRenderAd(
            activity, adLoader, renderer, renderCallback,
            onAdLoaded = onAdLoaded, onAdLoadFailed = {
                onAdFinished.invoke()
            }
        )
    }

    /**
     * Skips the AdConfig checks. It shares InterstitialAdRenderer with the test interstitial path,
     * with only the loader and callback differing.
     */
    fun startLocalInterstitialAd(
        activity: Activity,
        onAdLoaded: (ad: Ad) -> Unit = {},
        onAdShow: () -> Unit = {},
        onAdFinished: () -> Unit = {}
    ) {
        // ad load
        val adLoader = LocalInterstitialAdLoader()
        // ad render
        val renderer = InterstitialAdRenderer(activity)
        // render callback
        val renderCallback = LocalInterstitialCallback(onAdShow, onAdFinished)
        loadAndRenderAd(
            activity, adLoader, renderer, renderCallback,
            onAdLoaded = onAdLoaded, onAdLoadFailed = {
                onAdFinished.invoke()
            }
        )
    }

    /**
     * Skips the AdConfig checks. The local reward callback receives no onAdShow, and failures
     * forward their code to onInvalid.
     */
    fun startLocalRewardAd(
        activity: Activity,
        onReward: () -> Unit = {},
        onInvalid: (errorCode: Int) -> Unit = {}
    ) {
        // ad load
        val adLoader = LocalRewardAdLoader()
        // ad render
        val renderer = LocalRewardAdRenderer(activity)
        // render callback
        val renderCallback = LocalRewardCallback(onReward, onInvalid)
        loadAndRenderAd(
            activity, adLoader, renderer, renderCallback,
            onAdLoaded = {}, onAdLoadFailed = {
                onInvalid.invoke(it)
            }
        )
    }

    /**
     * Routes through runOnUiThread, so it can be called from a background coroutine. On the UI
     * thread it runs immediately.
     */
    internal fun toast(activity: Activity, msg: String) {
        activity.runOnUiThread {
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The first feed ad in an activity creates its AdAutoRelease with an empty callback, and later
     * calls return that same instance.
     */
    private fun getOrCreateAutoRelease(activity: Activity): AdAutoRelease {
        return autoReleaseMap.getOrPut(activity) {
            AdAutoRelease(activity) { }
        }
    }

    /**
     * Skips only when the SDK is not initialised or the app is outside normal mode; there is no
     * VIP check. A failed load is dropped silently. A success is appended to the end of the pool,
     * making it the first candidate for reuse.
     */
    fun preloadInterstitialAd(activity: Activity) {
        if (!AdConfig.isSdkInit()) {
            return
        }
        if (!AdConfig.isNormalMode()) {
            return
        }
        AdLogger.log("CJAdSdk.AdLoad", "start to preload InterstitialAd")
        appScope.launch {
            val result = InterstitialAdLoader(true).load(activity)
            if (result is LoadResult.Success) {
                adPool.add(result.ad)
            }
        }
    }

    /**
     * 手动关闭当前 Activity 关联的信息流广告。
     */
    fun removeCurrentFeedAd(activity: Activity) {
        // Does nothing for an activity that has never registered a feed ad.
        autoReleaseMap[activity]?.release()
    }
}
