/*
 * Defines the ads every loader returns: a sized ad that builds its own view, either from a network
 * creative or as a local coloured label, plus the template table and the lookup that turns a
 * template id into a load result. Renderers set shownView after they add the view, and call
 * removeView to take it down.
 */
package unnamed

import adnetwork.AdNetwork
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * One loaded ad of [width] x [height] pixels: it makes its own view, and removes the view a renderer shows it in.
 */
abstract class Ad(val width: Int, val height: Int) {
    /** The view this ad is shown in now; null before it is shown and once it is removed. */
    var shownView: View? = null

    abstract fun createView(context: Context): View

    /**
     * Detaches the view from whatever parent holds it and clears shownView, so a second call does
     * nothing; it reports nothing to any callback.
     */
    fun removeView() {
        shownView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        shownView = null
    }
}

/** An ad from the ad network: its view is the network's creative. */
abstract class NetworkAd(private val creative: AdNetwork.Creative) : Ad(creative.width, creative.height) {
    override fun createView(context: Context): View = creative.createView(context)
}

/** An ad the library makes itself, shown in black mode: a solid [color] box with [label] on it. */
abstract class LocalAd(private val label: String, private val color: Int, width: Int, height: Int) : Ad(width, height) {
    /**
     * Builds a new centred white label on each call and gives it no size of its own; the renderer
     * sizes it to width x height.
     */
    override fun createView(context: Context): View = TextView(context).apply {
        text = label
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setBackgroundColor(color)
    }
}

/** The templates of local feed and interstitial ads, by id, told apart by colour. */
internal val LOCAL_TEMPLATES = mapOf("1" to 0xFF1565C0.toInt(), "2" to 0xFF2E7D32.toInt())

/** Makes the local ad of template [templateId]; an id that names no template fails with code -1. */
internal fun localTemplateAd(templateId: String, make: (color: Int) -> Ad): LoadResult =
    LOCAL_TEMPLATES[templateId]?.let { LoadResult.Success(make(it)) }
        ?: LoadResult.Failure(-1, "no local ad template with id $templateId")
