/*
 * Loads one ad and reports it as a sealed success or failure, so callers must handle both; network
 * loads turn the network's pair of callbacks into one suspending call.
 */
package unnamed

import adnetwork.AdNetwork
import android.app.Activity
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

interface AdLoader {
    /**
     * Suspends until the ad is ready or has failed; local loaders return without waiting.
     */
    suspend fun load(activity: Activity): LoadResult
}

sealed class LoadResult {
    class Success(val ad: Ad) : LoadResult()
    class Failure(val code: Int, val message: String?) : LoadResult()
}

/** Asks the ad network for a creative for [slot] and wraps it as an ad of the caller's kind. */
internal suspend fun loadFromNetwork(
    slot: String,
    width: Int,
    height: Int,
    wrap: (AdNetwork.Creative) -> Ad
): LoadResult = suspendCancellableCoroutine { continuation ->
    AdNetwork.load(slot, width, height,
        onLoaded = { continuation.resume(LoadResult.Success(wrap(it))) },
        onError = { code, message -> continuation.resume(LoadResult.Failure(code, message)) })
}
