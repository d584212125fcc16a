/*
 * Builds XC_MethodHook objects that run a lambda around the hooked method and log any throwable
 * under a tag, so a failing block never throws into the hooked code. Both are inline with
 * crossinline because the lambda is invoked from inside an anonymous object.
 */
package io.github.welmero.sbhider

import de.robv.android.xposed.XC_MethodHook

/** Pembuat XC_MethodHook tipis: menjalankan blok dan mencatat exception dengan tag. */
internal inline fun before(tag: String, crossinline block: (XC_MethodHook.MethodHookParam) -> Unit) =
    object : XC_MethodHook() {
        override fun beforeHookedMethod(param: MethodHookParam) {
            try {
                block(param)
            } catch (t: Throwable) {
                SbLog.e(tag, t)
            }
        }
    }

/**
 * Same as before, but the block runs after the original method, when param.result already holds
 * its return value.
 */
internal inline fun after(tag: String, crossinline block: (XC_MethodHook.MethodHookParam) -> Unit) =
    object : XC_MethodHook() {
        override fun afterHookedMethod(param: MethodHookParam) {
            try {
                block(param)
            } catch (t: Throwable) {
                SbLog.e(tag, t)
            }
        }
    }
