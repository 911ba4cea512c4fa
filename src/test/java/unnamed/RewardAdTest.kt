/*
 * Checks reward ads. Five seconds of play and then Close rewards, and an earlier close is invalid
 * with a toast. The gates answer without showing anything, and black mode uses the local ad, whose
 * early close is invalid without a toast.
 */
package unnamed

import adnetwork.AdNetwork
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RewardAdTest {
    private val events = mutableListOf<String>()
    private val activity = activityWithContainer().first

    private fun startReward() = AdLoaders.startRewardAd(activity,
        onAdShow = { events += "show" },
        onReward = { events += "reward" },
        onInvalid = { events += "invalid $it" })

    @Test
    fun playedFiveSecondsThenClosedRewards() {
        gates()
        startReward()
        idle(AdNetwork.LOAD_MILLIS)
        assertEquals("Ad\nreward", adText(dialogAd()!!))
        // Advances exactly REWARD_MILLIS after the show, the least time that still rewards.
        idle(REWARD_MILLIS)
        clickButton(dialogAd()!!, "Close")
        assertEquals(listOf("show", "reward"), events)
    }

    @Test
    fun closedEarlyToastsAndIsInvalid() {
        gates()
        startReward()
        // One second after the show is well under REWARD_MILLIS.
        idle(AdNetwork.LOAD_MILLIS + 1000)
        clickButton(dialogAd()!!, "Close")
        assertEquals(listOf("show", "invalid $REWARD_CLOSED_EARLY"), events)
        assertEquals("The ad was closed before it finished: no reward", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun gatesAnswerAtOnceOrGoLocal() {
        gates(init = false)
        startReward()
        gates(vip = true)
        startReward()
        assertNull(dialogAd())
        // Not initialised reports invalid with code 0; VIP grants the reward without showing any
        // ad.
        assertEquals(listOf("invalid 0", "reward"), events)

        events.clear()
        gates(black = true)
        startReward()
        assertEquals("Reward", adText(dialogAd()!!))
        clickButton(dialogAd()!!, "Close")
        assertEquals(listOf("invalid $REWARD_CLOSED_EARLY"), events)
        // The local path's early close shows no toast.
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun localRewardPlayedFiveSecondsRewards() {
        AdLoaders.startLocalRewardAd(activity, onReward = { events += "reward" }, onInvalid = { events += "invalid $it" })
        idle(REWARD_MILLIS)
        clickButton(dialogAd()!!, "Close")
        assertEquals(listOf("reward"), events)
    }
}
