/*
 * Reward ads: the network or local ad is shown in a dialog, and closing it decides the outcome
 * from how long it was up. RewardDialogRenderer calls onReward or onInvalid first and onClosed
 * after, on every close. The network callback adds a toast on an early close; the local one does
 * not.
 */
package unnamed

import adnetwork.AdNetwork
import android.app.Activity

/** How long a reward ad must play before closing it earns the reward. */
const val REWARD_MILLIS = 5000L

/** onInvalid's code for a reward ad closed before it had played [REWARD_MILLIS]. */
const val REWARD_CLOSED_EARLY = -2

class RewardAd(creative: AdNetwork.Creative) : NetworkAd(creative)

/**
 * Uses the same 16:9 sizing as the other local ads, but one fixed colour and no template, so its
 * loader never fails.
 */
class LocalRewardAd(width: Int) : LocalAd("Reward", 0xFFC62828.toInt(), width, width * 9 / 16)

class RewardAdLoader : AdLoader {
    override suspend fun load(activity: Activity): LoadResult =
        loadFromNetwork("reward", ScreenUtil.screenWidth(activity), 0, ::RewardAd)
}

class LocalRewardAdLoader : AdLoader {
    override suspend fun load(activity: Activity): LoadResult =
        LoadResult.Success(LocalRewardAd(ScreenUtil.screenWidth(activity)))
}

/** A dialog ad that rewards when closed after it has played [REWARD_MILLIS], and is invalid when closed sooner. */
open class RewardDialogRenderer<AD : Ad>(activity: Activity) : DialogAdRenderer<AD, RewardCallback>(activity) {
    override fun onClosed(ad: AD, callback: RewardCallback, shownMillis: Long) {
        // Example: a close at 4999 ms reports onInvalid(-2); a close at exactly 5000 ms reports
        // onReward, because the test is >= REWARD_MILLIS.
        if (shownMillis >= REWARD_MILLIS) callback.onReward(ad) else callback.onInvalid(REWARD_CLOSED_EARLY)
        callback.onClosed(ad)
    }
}

class RewardAdRenderer(activity: Activity) : RewardDialogRenderer<RewardAd>(activity)

class LocalRewardAdRenderer(activity: Activity) : RewardDialogRenderer<LocalRewardAd>(activity)

/** Tells the user, with a toast, when a network reward ad was closed too soon to earn its reward. */
class RewardCallbackImpl(
    private val activity: Activity,
    private val onAdShow: () -> Unit,
    private val onReward: () -> Unit,
    private val onInvalid: (errorCode: Int) -> Unit
) : RewardCallback {
    override fun onShown(ad: Ad, width: Int, height: Int) = onAdShow()

    /**
     * Closing reports nothing to the host here, because the outcome has already gone out through
     * onReward or onInvalid.
     */
    override fun onClosed(ad: Ad) {}

    override fun onReward(ad: Ad) = onReward.invoke()

    override fun onInvalid(code: Int) {
        AdLoaders.toast(activity, "The ad was closed before it finished: no reward")
        onInvalid.invoke(code)
    }
}

class LocalRewardCallback(
    private val onReward: () -> Unit,
    private val onInvalid: (errorCode: Int) -> Unit
) : RewardCallback {
    override fun onShown(ad: Ad, width: Int, height: Int) {}

    override fun onClosed(ad: Ad) {}

    override fun onReward(ad: Ad) = onReward.invoke()

    override fun onInvalid(code: Int) = onInvalid.invoke(code)
}
