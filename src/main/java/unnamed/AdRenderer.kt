/*
 * Shows a loaded ad and reports its lifecycle to a callback. Container renderers add a framed view
 * to a given ViewGroup and may close it on a timer; dialog renderers show it in a Dialog and
 * measure how long it stayed up. Both frame the ad the same way, so the ad view is always child 0
 * and the button child 1. A callback gets onShown right after the view is up and onClosed when it
 * comes down.
 */
package unnamed

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout

interface AdRenderer<AD : Ad, CB : AdRenderCallback> {
    fun render(ad: AD, callback: CB)
}

interface AdRenderCallback {
    fun onShown(ad: Ad, width: Int, height: Int)

    fun onClosed(ad: Ad)
}

interface RewardCallback : AdRenderCallback {
    fun onReward(ad: Ad)

    fun onInvalid(code: Int)
}

/** Shown: onAdShow; closed: onAdFinished. */
open class ShowFinishCallback(
    private val onAdShow: () -> Unit,
    private val onAdFinished: () -> Unit
) : AdRenderCallback {
    override fun onShown(ad: Ad, width: Int, height: Int) = onAdShow()

    override fun onClosed(ad: Ad) = onAdFinished()
}

/** The ad's view at its size, with one [button] over its top end corner. */
internal fun framedView(context: Context, ad: Ad, button: String, onClick: () -> Unit): View =
    FrameLayout(context).apply {
        addView(ad.createView(context), FrameLayout.LayoutParams(ad.width, ad.height))
        addView(Button(context).apply {
            text = button
            setOnClickListener { onClick() }
        }, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END
        ))
    }

/**
 * Shows an ad in [container] with one [button] that closes it; [showMillis] > 0 closes it by itself after that long.
 * Closing removes the view and reports onClosed once, whichever comes first.
 */
open class ContainerAdRenderer<AD : Ad>(
    private val container: ViewGroup,
    private val button: String,
    private val showMillis: Long = 0
) : AdRenderer<AD, AdRenderCallback> {
    override fun render(ad: AD, callback: AdRenderCallback) {
        val handler = Handler(Looper.getMainLooper())
        val close = object : Runnable {
            override fun run() {
                // Removing this runnable's own pending post means a button click cancels the timed
                // close.
                handler.removeCallbacks(this)
                // shownView is null once the ad has been closed or removed by an activity's
                // release, so a second close, or a timer firing after removal, reports nothing.
                if (ad.shownView == null) return
                ad.removeView()
                callback.onClosed(ad)
            }
        }
        val view = framedView(container.context, ad, button, close::run)
        container.addView(view)
        ad.shownView = view
        callback.onShown(ad, ad.width, ad.height)
        // Example: a splash renderer with 5000 ms closes the ad 5000 ms after onShown, unless its
        // button was clicked first.
        if (showMillis > 0) handler.postDelayed(close, showMillis)
    }
}

/** Shows an ad in a dialog over [activity] with a Close button; dismissing the dialog closes the ad. */
open class DialogAdRenderer<AD : Ad, CB : AdRenderCallback>(private val activity: Activity) : AdRenderer<AD, CB> {
    override fun render(ad: AD, callback: CB) {
        val dialog = Dialog(activity)
        // uptimeMillis does not advance in deep sleep, so time asleep does not count toward the
        // shown time.
        val shownAt = SystemClock.uptimeMillis()
        dialog.setContentView(framedView(activity, ad, "Close") { dialog.dismiss() })
        dialog.setOnDismissListener { onClosed(ad, callback, SystemClock.uptimeMillis() - shownAt) }
        dialog.show()
        callback.onShown(ad, ad.width, ad.height)
    }

    protected open fun onClosed(ad: AD, callback: CB, shownMillis: Long) = callback.onClosed(ad)
}
