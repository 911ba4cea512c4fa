/*
 * Ties a set of shown ads to one activity's lifetime: feed callbacks track an ad when it is shown
 * and untrack it when it is closed, and the activity's destroy removes whatever is still tracked.
 * The LinkedHashSet keeps insertion order and ignores a duplicate track.
 */
package unnamed

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Tracks the feed ads shown in one activity and removes them all on [release], which the activity's destroy calls
 * by itself. It keeps no reference to the activity, so the activity's entry in a WeakHashMap can still go.
 */
class AdAutoRelease(activity: Activity, private val onRelease: () -> Unit) {
    private val ads = LinkedHashSet<Ad>()

    init {
        activity.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityDestroyed(activity: Activity) {
                // Unregisters before releasing, so this callback runs at most once for the
                // activity.
                activity.unregisterActivityLifecycleCallbacks(this)
                release()
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
    }

    fun track(ad: Ad) {
        ads.add(ad)
    }

    fun untrack(ad: Ad) {
        ads.remove(ad)
    }

    /** Removes every tracked ad's view, forgets them, then calls onRelease. */
    fun release() {
        // removeView does not untrack, so the set does not change during the loop and is cleared
        // only afterwards.
        ads.forEach { it.removeView() }
        ads.clear()
        onRelease()
    }
}
