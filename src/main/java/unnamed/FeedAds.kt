/*
 * Wires feed ads together: network and local ads, their loaders, renderers that put them in a
 * container with a Close button and no timer, and the callback that links each shown ad to the
 * activity's AdAutoRelease. Local feed ads take the screen's width and a 16:9 height, and local
 * loaders complete without waiting.
 */
package unnamed

import adnetwork.AdNetwork
import android.app.Activity
import android.view.ViewGroup

class FeedAd(creative: AdNetwork.Creative) : NetworkAd(creative)

/**
 * Height is width * 9 / 16 rounded down, so an ad 280 pixels wide is 157 high and one 160 wide is
 * 90 high.
 */
class LocalFeedAd(templateId: String, color: Int, width: Int) :
    LocalAd("Feed $templateId", color, width, width * 9 / 16)

/** Asks the network for a feed ad [width] pixels wide; the network picks its height. */
class FeedAdLoader(private val width: Int) : AdLoader {
    override suspend fun load(activity: Activity): LoadResult = loadFromNetwork("feed", width, 0, ::FeedAd)
}

/** A local feed ad of a template picked at random. */
class LocalFeedAdLoader : AdLoader {
    /**
     * The random key always exists in the table, so this loader never fails.
     */
    override suspend fun load(activity: Activity): LoadResult =
        TestFeedAdLoader(LOCAL_TEMPLATES.keys.random()).load(activity)
}

/** The local feed ad of template [templateId]. */
class TestFeedAdLoader(private val templateId: String) : AdLoader {
    override suspend fun load(activity: Activity): LoadResult =
        localTemplateAd(templateId) { LocalFeedAd(templateId, it, ScreenUtil.screenWidth(activity)) }
}

class FeedAdRenderer(activity: Activity, adContainer: ViewGroup) : ContainerAdRenderer<FeedAd>(adContainer, "Close")

class LocalFeedAdRenderer(activity: Activity, adContainer: ViewGroup) :
    ContainerAdRenderer<LocalFeedAd>(adContainer, "Close")

/** Shown: onAdShown, and the ad is tracked for release; closed: onAdFinished, and it is no longer tracked. */
open class FeedAdCallback(
    private val onAdShown: (ad: Ad, w: Int, h: Int) -> Unit,
    private val adAutoRelease: AdAutoRelease,
    private val onAdFinished: () -> Unit
) : AdRenderCallback {
    override fun onShown(ad: Ad, width: Int, height: Int) {
        onAdShown(ad, width, height)
        // The ad is tracked after the host's callback and untracked on close, so the activity's
        // release removes only ads still on screen.
        adAutoRelease.track(ad)
    }

    override fun onClosed(ad: Ad) {
        onAdFinished()
        adAutoRelease.untrack(ad)
    }
}

class LocalFeedCallback(onAdShown: (ad: Ad, w: Int, h: Int) -> Unit, adAutoRelease: AdAutoRelease, onAdFinished: () -> Unit) :
    FeedAdCallback(onAdShown, adAutoRelease, onAdFinished)

class TestLocalFeedCallback(onAdShown: (ad: Ad, w: Int, h: Int) -> Unit, adAutoRelease: AdAutoRelease, onAdFinished: () -> Unit) :
    FeedAdCallback(onAdShown, adAutoRelease, onAdFinished)
