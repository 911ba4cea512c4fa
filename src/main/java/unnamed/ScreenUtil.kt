/*
 * Reads the display size, in pixels, from a context's resources; local ads and splash loads size
 * themselves from it.
 */
package unnamed

import android.content.Context

object ScreenUtil {
    /** The display's width in pixels. */
    fun screenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    /** The display's height in pixels. */
    fun screenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels
}
