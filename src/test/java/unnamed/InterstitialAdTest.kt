/*
 * Checks interstitial ads shown in dialogs: a fresh network load, a preloaded ad used once, black
 * mode's local ads with no preload, and test template ids. The activity is built for each test
 * instance, and dialogAd finds the framed view in the dialog now showing.
 */
package unnamed

import adnetwork.AdNetwork
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InterstitialAdTest {
    private val events = mutableListOf<String>()
    private val activity = activityWithContainer().first

    private fun startInterstitial() = AdLoaders.startInterstitialAd(activity,
        onAdLoaded = { events += "loaded ${it::class.simpleName}" },
        onAdShow = { events += "show" },
        onAdFinished = { events += "finished" })

    @Test
    fun freshLoadShowsInADialogThatCloseFinishes() {
        gates()
        startInterstitial()
        // Nothing shows until the network's load time has passed.
        assertNull(dialogAd())
        idle(AdNetwork.LOAD_MILLIS)
        assertEquals("Ad\ninterstitial", adText(dialogAd()!!))
        clickButton(dialogAd()!!, "Close")
        assertNull(dialogAd())
        assertEquals(listOf("loaded InterstitialAd", "show", "finished"), events)
    }

    @Test
    fun preloadedAdIsShownAtOnceAndOnlyOnce() {
        gates()
        AdLoaders.preloadInterstitialAd(activity)
        idle(AdNetwork.LOAD_MILLIS)
        startInterstitial()
        // The preloaded ad shows with no idle; a second start has nothing preloaded, so it waits
        // for a fresh load.
        assertEquals(listOf("loaded InterstitialAd", "show"), events)
        clickButton(dialogAd()!!, "Close")
        events.clear()
        startInterstitial()
        assertEquals(listOf<String>(), events)
        idle(AdNetwork.LOAD_MILLIS)
        assertEquals(listOf("loaded InterstitialAd", "show"), events)
    }

    @Test
    fun blackModeShowsLocalAndPreloadsNothing() {
        gates(black = true)
        AdLoaders.preloadInterstitialAd(activity)
        idle(AdNetwork.LOAD_MILLIS)
        startInterstitial()
        assertEquals(listOf("loaded LocalInterstitialAd", "show"), events)
        assertTrue(adText(dialogAd()!!) in listOf("Interstitial 1", "Interstitial 2"))
        clickButton(dialogAd()!!, "Close")

        events.clear()
        // Back in normal mode, the black-mode preload has left nothing, so the start waits for a
        // network load and reports nothing yet.
        gates()
        startInterstitial()
        assertEquals(listOf<String>(), events)
    }

    @Test
    fun testTemplateIdsPickTheirTemplateOrFinish() {
        // An unknown id shows no dialog and finishes straight away.
        AdLoaders.startTestLocalInterstitialAd(activity, "9", onAdFinished = { events += "finished" })
        assertNull(dialogAd())
        assertEquals(listOf("finished"), events)
        AdLoaders.startTestLocalInterstitialAd(activity, "1")
        assertEquals("Interstitial 1", adText(dialogAd()!!))
    }
}
