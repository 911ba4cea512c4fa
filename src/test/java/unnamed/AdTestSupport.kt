/*
 * Shared helpers for the Robolectric tests. They set AdConfig's gates, advance the paused main
 * looper, build a laid-out activity, and reach into the views the renderers frame by child index,
 * with the ad view at 0 and the button at 1.
 */
package unnamed

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.hncj.android.ad.core.AdConfig
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Sets every gate, since AdConfig's state lasts from test to test; not initialised has no setter of its own. */
fun gates(init: Boolean = true, vip: Boolean = false, black: Boolean = false) {
    AdConfig.init(black)
    AdConfig.setVip(vip)
    // AdConfig is an object, so sdkInit is a static field and setBoolean takes null as its
    // receiver.
    if (!init) AdConfig::class.java.getDeclaredField("sdkInit").apply { isAccessible = true }.setBoolean(null, false)
}

/** Runs what the main looper has due within [millis]. */
fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** A started activity whose content is one container, already laid out. */
fun activityWithContainer(): Pair<Activity, FrameLayout> {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val container = FrameLayout(activity)
    activity.setContentView(container)
    // Lets layout run, so the container is laid out before a test starts an ad in it.
    idle(100)
    return activity to container
}

/** The text of the ad's own view in a view the renderer framed. */
fun adText(framed: View): String = ((framed as ViewGroup).getChildAt(0) as TextView).text.toString()

/** Clicks the framed view's button, which must say [label], and runs what that posts (a dialog's dismiss). */
fun clickButton(framed: View, label: String) {
    val button = (framed as ViewGroup).getChildAt(1) as Button
    // Fails fast when the renderer put a different button there, such as Skip instead of Close.
    check(button.text == label) { "button says ${button.text}" }
    button.performClick()
    idle()
}

/** The framed ad view in the dialog shown last, or null when no dialog is showing. */
fun dialogAd(): View? = org.robolectric.shadows.ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
    ?.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0)
