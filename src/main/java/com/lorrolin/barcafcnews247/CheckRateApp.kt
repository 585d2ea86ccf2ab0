/*
 * Counts app launches in the "MySharedPreference" store and decides whether to offer a rating
 * prompt. moUngDung increments the count. checkToShowRate returns true at most once per process,
 * when the count has reached SoLanMoApp and the asked flag for the current version name is unset.
 * setRatedApp sets that flag, so the prompt is not offered again for this version.
 */
package com.lorrolin.barcafcnews247

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import java.lang.ref.WeakReference

class CheckRateApp {
    companion object {
        /**
         * Set on the first checkToShowRate call, before any other check, so every later call in
         * the same process returns false.
         */
        private var hoi = false
        private var LuuContext: WeakReference<AppCompatActivity>? = null

        fun laySoLan(context: Context): Int {
            val settings = context.getSharedPreferences("MySharedPreference", Context.MODE_PRIVATE)
            return settings.getInt(KeyNumberOfAccess, 0)
        }

        fun moUngDung(context: Context) {
            var number = laySoLan(context) + 1
            // The count stops at 20000 rather than growing without bound.
            if (number > 20000) number = 20000

            val settings = context.getSharedPreferences("MySharedPreference", Context.MODE_PRIVATE)
            val editor = settings.edit()
            editor.putInt(KeyNumberOfAccess, number).apply()
        }

        fun setRatedApp(context: AppCompatActivity) {
            LuuContext = WeakReference(context)
            val settings = context.baseContext.getSharedPreferences("MySharedPreference", Context.MODE_PRIVATE)
            val editor = settings.edit()
            // The key includes the version name, so a new version name starts unasked and the
            // prompt can return.
            editor.putBoolean(KeyAsked + Utilities.getVersionName(context), true).apply()
        }

        fun checkToShowRate(activity: AppCompatActivity): Boolean {
            if (hoi) return false

            hoi = true
            if (activity.isDestroyed || activity.isFinishing) return false

            if (hoiRoi(activity.baseContext)) return false

            var number: Int

            try {
                LuuContext = WeakReference(activity)
                number = laySoLan(activity.baseContext)
            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }

            // True once the app has been opened at least 10 times.
            return number >= SoLanMoApp
        }

        private const val KeyNumberOfAccess = "KeyNumberOfAccess"
        private const val SoLanMoApp = 10
        private const val KeyAsked = "KeyAsked"

        private fun hoiRoi(context: Context): Boolean {
            val settings = context.getSharedPreferences("MySharedPreference", Context.MODE_PRIVATE)
            return settings.getBoolean(KeyAsked + Utilities.getVersionName(context), false)
        }
    }
}
