/*
 * Robolectric tests that drive the AdLoaders splash entry points. Each callback is recorded as a
 * string in events, and after simulated time is advanced the tests check that sequence and the
 * container's children. The ad network here is the stub, so load results and ad text follow its
 * rules.
 */
package unnamed

import adnetwork.AdNetwork
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SplashAdTest {
    /**
     * Holds the callbacks in the order they fire. The loaded entry carries the ad's class simple
     * name, which tells a network SplashAd apart from a LocalSplashAd.
     */
    private val events = mutableListOf<String>()

    private fun startSplash(container: FrameLayout, isColdLaunch: Boolean = true) {
        // The container must be built on an Activity context; otherwise this cast throws
        // ClassCastException.
        val activity = container.context as android.app.Activity
        AdLoaders.startSplashAd(activity, container, isColdLaunch,
            onAdLoaded = { events += "loaded ${it::class.simpleName}" },
            onAdShow = { events += "show" },
            onAdFinished = { events += "finished" })
    }

    @Test
    fun networkSplashShowsThenFinishesAfterFiveSeconds() {
        gates()
        val (_, container) = activityWithContainer()
        startSplash(container)
        // Advancing by LOAD_MILLIS lets the stub's delayed main-thread answer run, so loaded and
        // show can arrive.
        idle(AdNetwork.LOAD_MILLIS)
        assertEquals(listOf("loaded SplashAd", "show"), events)
        // The stub's view text is "Ad\n" plus the slot name, so this checks which slot a cold
        // launch asked for.
        assertEquals("Ad\nsplash_cold", adText(container.getChildAt(0)))
        idle(SPLASH_MILLIS)
        assertEquals(listOf("loaded SplashAd", "show", "finished"), events)
        assertEquals(0, container.childCount)
    }

    @Test
    fun hotLaunchAsksForItsOwnSlot() {
        gates()
        val (_, container) = activityWithContainer()
        startSplash(container, isColdLaunch = false)
        idle(AdNetwork.LOAD_MILLIS)
        assertEquals("Ad\nsplash_hot", adText(container.getChildAt(0)))
    }

    @Test
    fun localSplashSkippedBeforeFiveSecondsFinishesOnce() {
        val (activity, container) = activityWithContainer()
        AdLoaders.startLocalSplashAd(activity, container,
            onAdLoaded = { events += "loaded ${it::class.simpleName}" },
            onAdShow = { events += "show" },
            onAdFinished = { events += "finished" })
        assertEquals("Splash", adText(container.getChildAt(0)))
        // Skip is clicked before SPLASH_MILLIS passes. The later idle then checks that the timer
        // does not add a second "finished".
        clickButton(container.getChildAt(0), "Skip")
        idle(SPLASH_MILLIS)
        assertEquals(listOf("loaded LocalSplashAd", "show", "finished"), events)
        assertEquals(0, container.childCount)
    }

    @Test
    fun gatesFinishAtOnceOrGoLocal() {
        val (_, container) = activityWithContainer()
        gates(init = false)
        startSplash(container)
        gates(vip = true)
        startSplash(container)
        // Both calls finish without any idle, so neither gate waited on a load.
        assertEquals(listOf("finished", "finished"), events)
        idle(AdNetwork.LOAD_MILLIS)
        // After the load delay the container is still empty, which shows no ad view was attached
        // late.
        assertEquals(0, container.childCount)

        events.clear()
        gates(black = true)
        startSplash(container)
        // The black gate shows the local splash at once, with no time advanced.
        assertEquals(listOf("loaded LocalSplashAd", "show"), events)
    }

    @Test
    fun failedLoadFinishes() {
        gates()
        val (_, container) = activityWithContainer()
        // A laid-out container of no size asks the network for a 0 x 0 ad, which it refuses.
        container.layoutParams = FrameLayout.LayoutParams(0, 0)
        idle(100)
        startSplash(container)
        idle(AdNetwork.LOAD_MILLIS)
        // For 0 x 0 the stub computes a final height of 0 * 9 / 16 = 0 and calls onError. The
        // splash then ends with "finished" and no loaded or show.
        assertEquals(listOf("finished"), events)
    }
}
