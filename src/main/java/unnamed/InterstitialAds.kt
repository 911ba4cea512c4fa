/*
 * Interstitial ads: network ads loaded at the screen's width, local ads drawn from the shared
 * templates, and dialog renderers that show either kind with a Close button. The callbacks map
 * shown and closed to the host's two lambdas.
 */
package unnamed

import adnetwork.AdNetwork
import android.app.Activity

class InterstitialAd(creative: AdNetwork.Creative) : NetworkAd(creative)

/**
 * Sized like local feed ads: the screen's width, with width * 9 / 16, rounded down, as the height.
 */
class LocalInterstitialAd(templateId: String, color: Int, width: Int) :
    LocalAd("Interstitial $templateId", color, width, width * 9 / 16)

class InterstitialAdLoader(private val isPreload: Boolean) : AdLoader {
    override suspend fun load(activity: Activity): LoadResult {
        // Logs every network load together with whether it is a preload, so preloads and on-demand
        // loads can be told apart in the log.
        AdLogger.log("CJAdSdk.AdLoad", "load interstitial ad, isPreload $isPreload")
        return loadFromNetwork("interstitial", ScreenUtil.screenWidth(activity), 0, ::InterstitialAd)
    }
}

/** A local interstitial of a template picked at random. */
class LocalInterstitialAdLoader : AdLoader {
    /**
     * Delegates to the test loader with a key that exists, so the lookup cannot fail.
     */
    override suspend fun load(activity: Activity): LoadResult =
        TestInterstitialAdLoader(LOCAL_TEMPLATES.keys.random()).load(activity)
}

/** The local interstitial of template [templateId]. */
class TestInterstitialAdLoader(private val templateId: String) : AdLoader {
    override suspend fun load(activity: Activity): LoadResult =
        localTemplateAd(templateId) { LocalInterstitialAd(templateId, it, ScreenUtil.screenWidth(activity)) }
}

/** Shows a network interstitial. */
class InterstitialAdLoadedRenderer(activity: Activity) : DialogAdRenderer<InterstitialAd, AdRenderCallback>(activity)

/** Shows a local interstitial. */
class InterstitialAdRenderer(activity: Activity) : DialogAdRenderer<LocalInterstitialAd, AdRenderCallback>(activity)

class InterstitialCallback(activity: Activity, onAdShow: () -> Unit, onAdFinished: () -> Unit) :
    ShowFinishCallback(onAdShow, onAdFinished)

class LocalInterstitialCallback(onAdShow: () -> Unit, onAdFinished: () -> Unit) :
    ShowFinishCallback(onAdShow, onAdFinished)

class TestLocalInterstitialCallback(onAdShow: () -> Unit, onAdFinished: () -> Unit) :
    ShowFinishCallback(onAdShow, onAdFinished)
