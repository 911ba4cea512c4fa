// A plain stand-in for the ad network's SDK, which can't be had here. It is not the network: it fills a slot with
// a solid box of the asked size that shows the word "Ad" and the slot's name, answering on the main thread a moment
// after the load, or with an error when the size is not positive.
package adnetwork

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.TextView

object AdNetwork {
    /** How long a load takes before it answers. */
    const val LOAD_MILLIS = 200L
    const val ERROR_INVALID_SIZE = 40001

    /** Loads a creative for [slot] of [width] x [height] pixels; height 0 lets the network pick it from the width. */
    fun load(
        slot: String,
        width: Int,
        height: Int,
        onLoaded: (Creative) -> Unit,
        onError: (code: Int, message: String) -> Unit
    ) {
        val finalHeight = if (height == 0) width * 9 / 16 else height
        Handler(Looper.getMainLooper()).postDelayed({
            if (width > 0 && finalHeight > 0) {
                onLoaded(Creative(slot, width, finalHeight))
            } else {
                onError(ERROR_INVALID_SIZE, "invalid size ${width}x$height for slot $slot")
            }
        }, LOAD_MILLIS)
    }

    class Creative(val slot: String, val width: Int, val height: Int) {
        fun createView(context: Context): View = TextView(context).apply {
            text = "Ad\n$slot"
            gravity = Gravity.CENTER
            setTextColor(Color.BLACK)
            setBackgroundColor(0xFFFFC107.toInt())
        }
    }
}
