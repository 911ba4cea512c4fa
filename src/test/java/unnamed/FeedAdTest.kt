/*
 * Checks feed ads end to end through AdLoaders: the width a network feed ad is asked for, black
 * mode's local ads, loading and rendering separately, the -1 failures of the gates, removal of
 * shown ads on request and on activity destroy, and test template ids. Each test records callbacks
 * as strings and compares the list.
 */
package unnamed

import adnetwork.AdNetwork
import android.app.Activity
import android.content.pm.ApplicationInfo
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeedAdTest {
    private val events = mutableListOf<String>()

    private fun startFeed(activity: Activity, container: FrameLayout) =
        AdLoaders.startFeedAd(activity, container,
            onAdLoaded = { events += "loaded ${it::class.simpleName}" },
            onAdShown = { _, w, h -> events += "shown ${w}x$h" },
            onAdFinished = { events += "finished" })

    @Test
    fun networkFeedFitsInsidePaddingAndCloseRemovesIt() {
        gates()
        val (activity, container) = activityWithContainer()
        // The padding is laid out first, so the width asked for is the container's width less 10 +
        // 30; the test expects 280, and the 157 matches 280 * 9 / 16 rounded down.
        container.setPadding(10, 0, 30, 0)
        idle(100)
        startFeed(activity, container)
        idle(AdNetwork.LOAD_MILLIS)
        assertEquals(listOf("loaded FeedAd", "shown 280x157"), events)
        assertEquals("Ad\nfeed", adText(container.getChildAt(0)))
        clickButton(container.getChildAt(0), "Close")
        assertEquals("finished", events.last())
        assertEquals(0, container.childCount)
    }

    @Test
    fun widthRulesWaitForLayoutFallBackToScreenAndHonourRtl() {
        gates()
        val (activity, root) = activityWithContainer()
        // Not laid out yet: nothing loads until it is.
        val waiting = FrameLayout(activity).apply { setPadding(20, 0, 20, 0) }
        // The container has no parent yet, so it cannot be laid out and nothing may load; adding
        // it to root lets layout run, and 20 + 20 of padding again gives 280.
        startFeed(activity, waiting)
        idle(AdNetwork.LOAD_MILLIS)
        assertEquals(listOf<String>(), events)
        root.addView(waiting)
        idle(AdNetwork.LOAD_MILLIS + 100)
        assertEquals(listOf("loaded FeedAd", "shown 280x157"), events)

        // Laid out with no width: the screen's width.
        events.clear()
        val empty = FrameLayout(activity)
        // A 0 x 0 container is laid out but has no width, so the load falls back to the screen's
        // width.
        root.addView(empty, FrameLayout.LayoutParams(0, 0))
        idle(100)
        startFeed(activity, empty)
        idle(AdNetwork.LOAD_MILLIS)
        assertEquals("shown ${ScreenUtil.screenWidth(activity)}x180", events.last())

        // Right to left: start is the right side, and both paddings still count once.
        events.clear()
        // Without FLAG_SUPPORTS_RTL Android ignores the RTL layout direction, so the flag is
        // needed for the view to lay out right to left.
        activity.applicationInfo.flags = activity.applicationInfo.flags or ApplicationInfo.FLAG_SUPPORTS_RTL
        val rtl = FrameLayout(activity).apply {
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            // setPadding takes left and right, not start and end, so 10 and 30 still subtract 40
            // in total and the width is again 280.
            setPadding(10, 0, 30, 0)
        }
        root.addView(rtl)
        idle(100)
        startFeed(activity, rtl)
        idle(AdNetwork.LOAD_MILLIS)
        assertEquals("shown 280x157", events.last())
    }

    @Test
    fun blackModeShowsALocalFeedAd() {
        gates(black = true)
        val (activity, container) = activityWithContainer()
        // There is no idle here: in black mode the local ad loads and shows before startFeedAd
        // returns.
        startFeed(activity, container)
        assertEquals("loaded LocalFeedAd", events.first())
        assertTrue(adText(container.getChildAt(0)) in listOf("Feed 1", "Feed 2"))
    }

    @Test
    fun loadNowRenderLater() {
        gates()
        val (activity, container) = activityWithContainer()
        var loaded: Ad? = null
        AdLoaders.loadFeedAd(activity, 160, onAdLoaded = { loaded = it })
        idle(AdNetwork.LOAD_MILLIS)
        assertEquals(0, container.childCount)
        // The 160 passed to loadFeedAd is the width shown, and 160 * 9 / 16 is 90.
        AdLoaders.renderFeedAd(activity, container, loaded!!, onAdShown = { _, w, h -> events += "shown ${w}x$h" })
        assertEquals(listOf("shown 160x90"), events)
        assertEquals("Ad\nfeed", adText(container.getChildAt(0)))

        gates(black = true)
        AdLoaders.loadFeedAd(activity, onAdLoaded = { events += "loaded ${it::class.simpleName}" })
        assertEquals("loaded LocalFeedAd", events.last())
    }

    @Test
    fun loadFeedAdGatesFailWithMinusOne() {
        val (activity, _) = activityWithContainer()
        gates(init = false)
        // Not initialised and VIP are each checked in a separate call, and each fails at once with
        // -1 and its own message.
        AdLoaders.loadFeedAd(activity, onAdLoadFailed = { code, message -> events += "$code $message" })
        gates(vip = true)
        AdLoaders.loadFeedAd(activity, onAdLoadFailed = { code, message -> events += "$code $message" })
        assertEquals(listOf("-1 sdk is not init", "-1 isVip , skip ad load."), events)
    }

    @Test
    fun removeCurrentFeedAdRemovesTheShownOnesOnly() {
        gates()
        val (activity, root) = activityWithContainer()
        AdLoaders.removeCurrentFeedAd(activity)
        val first = LinearLayout(activity).also { root.addView(it) }
        val second = LinearLayout(activity).also { root.addView(it) }
        AdLoaders.startTestLocalFeedId(activity, "1", first, onAdFinished = { events += "finished" })
        AdLoaders.startTestLocalFeedId(activity, "2", second, onAdFinished = { events += "finished" })
        // Closing the first ad reports finished once and untracks it; the later removal adds
        // nothing, because removeView calls no callback.
        clickButton(first.getChildAt(0), "Close")
        assertEquals(listOf("finished"), events)
        AdLoaders.startTestLocalFeedId(activity, "1", first)
        AdLoaders.removeCurrentFeedAd(activity)
        assertEquals(0, first.childCount)
        assertEquals(0, second.childCount)
        assertEquals(listOf("finished"), events)
    }

    @Test
    fun destroyReleasesTheActivitysFeedAds() {
        gates()
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val container = FrameLayout(controller.get()).also { controller.get().setContentView(it) }
        AdLoaders.startLocalFeedAd(controller.get(), container)
        assertEquals(1, container.childCount)
        // Destroy fires AdAutoRelease's lifecycle callback, which removes the ad without any Close
        // click.
        controller.pause().stop().destroy()
        assertEquals(0, container.childCount)
    }

    @Test
    fun testTemplateIdsPickTheirColourOrFinish() {
        val (activity, container) = activityWithContainer()
        AdLoaders.startTestLocalFeedId(activity, "2", container)
        assertEquals("Feed 2", adText(container.getChildAt(0)))
        // Template 9 does not exist, so the load fails, onAdFinished runs, and the container still
        // holds template 2's view.
        AdLoaders.startTestLocalFeedId(activity, "9", container, onAdFinished = { events += "finished" })
        assertEquals(listOf("finished"), events)
        assertEquals(1, container.childCount)
    }
}
