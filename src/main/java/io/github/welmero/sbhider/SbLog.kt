/*
 * Writes the module's lines to the framework log through XposedBridge.log, every line prefixed
 * with the module's tag; errors carry the caller's tag and the stack trace.
 */
package io.github.welmero.sbhider

import android.util.Log
import de.robv.android.xposed.XposedBridge

object SbLog {

    private const val TAG = "SbHider"

    fun i(msg: String) = XposedBridge.log("$TAG: $msg")

    fun e(tag: String, t: Throwable) = XposedBridge.log("$TAG: E/$tag: ${Log.getStackTraceString(t)}")
}
