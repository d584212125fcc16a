/*
 * Hooks InsetsPolicy.showTransient in system_server and, once a swipe reveals the bar while a
 * target app has focus, schedules a delayed call to a hide method on a single background Handler.
 * Only the latest scheduled task is kept: each new swipe cancels the earlier one. When it fires,
 * the task takes the window manager's global lock and checks again that a transient bar is showing
 * and the target still has focus, and only then calls the hide method. If InsetsPolicy or a hide
 * method is missing, no hook is installed.
 */
package io.github.welmero.sbhider

import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XSharedPreferences
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.XposedHelpers
import de.robv.android.xposed.callbacks.XC_LoadPackage
import java.lang.reflect.Method
import java.util.concurrent.atomic.AtomicReference

/**
 * Watchdog sisi system_server: saat transient swipe muncul di [InsetsPolicy],
 * kalau app yang sedang fokus masuk `targets`, statusbar yang muncul dari swipe
 * otomatis di-hide lagi setelah N milidetik.
 *
 * Method hide dicari lewat [findHideMethod] (return null kalau nama tidak ada),
 * akses field/method internal dibungkus try/catch, jadi kalau internal berubah
 * fitur watchdog diam — TIDAK crash.
 */
object SystemServerHooks {

    /**
     * Order matters: abortTransient is used only when no zero-argument hideTransient is declared.
     */
    private val hideMethodNames = arrayOf("hideTransient", "abortTransient")
    /**
     * All fire runs are serialized on this one looper.
     */
    private val worker by lazy {
        HandlerThread("sbhider-autohide").apply { start() }.let { Handler(it.looper) }
    }
    /**
     * getAndSet swaps the task atomically, so concurrent hook calls cannot both leave a live
     * schedule.
     */
    private val pending = AtomicReference<Runnable?>(null)
    /**
     * Reloaded on every swipe in onTransientShown, so config changes apply without a restart.
     */
    private val prefs by lazy {
        XSharedPreferences(BuildConfig.APPLICATION_ID, "config")
    }

    fun install(lpparam: XC_LoadPackage.LoadPackageParam) {
        val policy = XposedHelpers.findClassIfExists("com.android.server.wm.InsetsPolicy", lpparam.classLoader)
        if (policy == null) {
            SbLog.i("system: InsetsPolicy tidak ada, watchdog mati")
            return
        }

        // Candidate method "abort/hide transient".
        val hideMethod = findHideMethod(policy) ?: run {
            SbLog.i("system: method hide transient tidak ditemukan (sdk=${Build.VERSION.SDK_INT}), watchdog mati")
            return
        }

        val hooks = XposedBridge.hookAllMethods(policy, "showTransient", object : XC_MethodHook() {
            // Runs after the original method, so the bar is already being shown when the task is
            // scheduled.
            override fun afterHookedMethod(param: MethodHookParam) {
                try {
                    onTransientShown(param.thisObject, hideMethod)
                } catch (t: Throwable) {
                    SbLog.e("InsetsPolicy.showTransient", t)
                }
            }
        })
        SbLog.i("system: sdk=${Build.VERSION.SDK_INT} hide=${hideMethod.name} showTransient=${hooks.size}")
    }

    private fun findHideMethod(policy: Class<*>): Method? {
        for (n in hideMethodNames) {
            // Only InsetsPolicy's own declared methods are searched, not inherited ones; zero
            // parameters are required because invoke passes no arguments.
            val m = policy.declaredMethods.firstOrNull { it.name == n && it.parameterCount == 0 }
            if (m != null) {
                m.isAccessible = true
                return m
            }
        }
        return null
    }

    private fun onTransientShown(policy: Any, hideMethod: Method) {
        prefs.reload()
        // The watchdog is on when the key is absent, while a missing targets set disables it.
        if (!prefs.getBoolean("system_watchdog", true)) return
        val targets = prefs.getStringSet("targets", null)?.toSet() ?: return
        val fg = focusedPackage(policy) ?: return
        if (fg !in targets) return // hanya target user

        val lock = lockOf(policy) ?: return
        // A value of a different stored type throws and falls back to 3000. Then it is clamped,
        // e.g. 500 becomes 1000, 15000 becomes 10000, and 3000 stays.
        val delay = try { prefs.getLong("autohide_ms", 3000L) } catch (_: Throwable) { 3000L }
            .coerceIn(1000L, 10000L)

        val task = Runnable { fire(policy, hideMethod, lock, targets) }
        // Example: with swipes at t=0 and t=2000 and a 3000 ms delay, only one hide runs, at
        // t=5000.
        pending.getAndSet(task)?.let { worker.removeCallbacks(it) } // batalkan jadwal sebelumnya
        worker.postDelayed(task, delay)
    }

    private fun fire(policy: Any, hideMethod: Method, lock: Any, targets: Set<String>) {
        try {
            synchronized(lock) {
                if (!isTransientShowing(policy)) return // bar sudah tidak tampil
                // Focus is checked again because the user may have switched apps during the delay.
                if (focusedPackage(policy) !in targets) return
                hideMethod.invoke(policy)
            }
        } catch (t: Throwable) {
            SbLog.e("system.fire", t)
        }
    }

    // ── aksesor defensif ──

    private fun lockOf(policy: Any): Any? = try {
        // Reaches the lock through mDisplayContent, mWmService and mGlobalLock; any failure yields
        // null, so nothing is scheduled.
        val dc = XposedHelpers.getObjectField(policy, "mDisplayContent")
        val wm = XposedHelpers.getObjectField(dc, "mWmService")
        XposedHelpers.getObjectField(wm, "mGlobalLock")
    } catch (t: Throwable) { SbLog.e("system.lock", t); null }

    private fun focusedPackage(policy: Any): String? = try {
        val dc = XposedHelpers.getObjectField(policy, "mDisplayContent")
        // With no focused window this returns null, which never matches a target.
        val win = XposedHelpers.getObjectField(dc, "mCurrentFocus") ?: return null
        XposedHelpers.callMethod(win, "getOwningPackage") as? String
    } catch (t: Throwable) { SbLog.e("system.focus", t); null }

    /** true jika ada transient bar yang sedang tampil. */
    private fun isTransientShowing(policy: Any): Boolean = try {
        val raw = XposedHelpers.getObjectField(policy, "mShowingTransientTypes")
        // A null field counts as showing, an Int is treated as a bitmask, and any other object is
        // judged by its size().
        when (raw) {
            null -> true
            is Int -> raw != 0
            else -> (XposedHelpers.callMethod(raw, "size") as Int) > 0
        }
    } catch (_: Throwable) { true } // gagal baca → anggap tampil (aksi fire tetap aman di-guard lock+focus)
}
