/*
 * Sends debug-level messages to the Android log under the caller's tag.
 */
package unnamed

import android.util.Log

object AdLogger {
    fun log(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}
