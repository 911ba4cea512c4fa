/*
 * Runs a host activity that shows a splash ad and, once it finishes, a feed ad below it. It prints
 * the callbacks and what each container holds after half a second and again after the splash's
 * timer has run.
 */
package unnamed

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.hncj.android.ad.core.AdConfig
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The example: a host app's activity that starts a splash ad, then a feed ad once the splash has finished.
 * Run it with `mvn -q test -Dtest=HostAppExample`; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class HostAppExample {
    class HostActivity : Activity() {
        lateinit var splashContainer: FrameLayout
        lateinit var feedContainer: FrameLayout

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            splashContainer = FrameLayout(this)
            feedContainer = FrameLayout(this)
            setContentView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                // Weight 1 with height 0 gives the splash container all the height the feed
                // container leaves; the feed container wraps its content.
                addView(splashContainer, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
                addView(feedContainer)
            })
            // Init comes before the first ad call, because the loads fail while the SDK is not
            // initialised.
            AdConfig.init()
            // The feed ad is started inside the splash's onAdFinished, so it loads only after Skip
            // or the splash timer.
            AdLoaders.startSplashAd(this, splashContainer,
                onAdLoaded = { println("splash loaded: ${it::class.simpleName}") },
                onAdShow = { println("splash shown") },
                onAdFinished = {
                    println("splash finished")
                    AdLoaders.startFeedAd(this, feedContainer,
                        onAdLoaded = { println("feed loaded: ${it::class.simpleName}") },
                        onAdShown = { _, w, h -> println("feed shown: ${w}x$h") },
                        onAdFinished = { println("feed finished") })
                })
        }
    }

    private fun describe(name: String, container: ViewGroup) {
        // Child 0 of the container is the framed view, and its child 0 is the ad's label; the safe
        // casts print nothing when the container is empty.
        val ad = (container.getChildAt(0) as? ViewGroup)?.getChildAt(0) as? TextView
        println("  $name container holds: ${ad?.text?.toString()?.replace('\n', ' ') ?: "nothing"}")
    }

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        for ((label, millis) in listOf("0.5 s" to 500L, "5 s more" to SPLASH_MILLIS)) {
            idle(millis)
            println("after $label:")
            describe("splash", activity.splashContainer)
            describe("feed", activity.feedContainer)
        }
    }
}
