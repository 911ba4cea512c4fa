/*
 * Splash ads: loaders sized to the container or the screen, and renderers that show the ad with a
 * Skip button and close it by themselves after SPLASH_MILLIS. Each close reaches the host once
 * through onAdFinished, whichever of Skip or the timer comes first.
 */
package unnamed

import adnetwork.AdNetwork
import android.app.Activity
import android.view.ViewGroup

/** How long a splash ad shows before it finishes by itself. */
const val SPLASH_MILLIS = 5000L

class SplashAd(creative: AdNetwork.Creative) : NetworkAd(creative)

/**
 * Fills the whole screen, unlike the 16:9 size of the other local ads.
 */
class LocalSplashAd(width: Int, height: Int) : LocalAd("Splash", 0xFF6A1B9A.toInt(), width, height)

/** Cold and hot launch ask for different slots; the size is the container's, the screen's before layout. */
class SplashAdLoader(private val isColdLaunch: Boolean, private val adContainer: ViewGroup) : AdLoader {
    override suspend fun load(activity: Activity): LoadResult {
        // isLaidOut stays false until the container has been through a layout while attached;
        // until then its width and height are still 0.
        val laidOut = adContainer.isLaidOut
        val width = if (laidOut) adContainer.width else ScreenUtil.screenWidth(activity)
        val height = if (laidOut) adContainer.height else ScreenUtil.screenHeight(activity)
        return loadFromNetwork(if (isColdLaunch) "splash_cold" else "splash_hot", width, height, ::SplashAd)
    }
}

class LocalSplashAdLoader : AdLoader {
    override suspend fun load(activity: Activity): LoadResult =
        LoadResult.Success(LocalSplashAd(ScreenUtil.screenWidth(activity), ScreenUtil.screenHeight(activity)))
}

class SplashAdRenderer(adContainer: ViewGroup) : ContainerAdRenderer<SplashAd>(adContainer, "Skip", SPLASH_MILLIS)

class LocalSplashAdRenderer(activity: Activity, adContainer: ViewGroup) :
    ContainerAdRenderer<LocalSplashAd>(adContainer, "Skip", SPLASH_MILLIS)

class SplashCallback(activity: Activity, onAdShow: () -> Unit, onAdFinished: () -> Unit) :
    ShowFinishCallback(onAdShow, onAdFinished)

class LocalSplashCallback(activity: Activity, onAdShow: () -> Unit, onAdFinished: () -> Unit) :
    ShowFinishCallback(onAdShow, onAdFinished)
