// Stand-in for AndroidX Activity's enableEdgeToEdge (AndroidX can't be compiled here): lays the
// window's content behind the system bars and makes the bars transparent.
package androidx.activity

import android.app.Activity
import android.graphics.Color

@Suppress("DEPRECATION")
fun Activity.enableEdgeToEdge() {
    window.setDecorFitsSystemWindows(false)
    window.statusBarColor = Color.TRANSPARENT
    window.navigationBarColor = Color.TRANSPARENT
}
