// Stand-in for AndroidX AppCompat's AppCompatActivity: AndroidX's resources can't be compiled with
// Debian's aapt here, so the app's activities run on the framework Activity. Only what the app
// calls: supportActionBar gives the framework action bar.
package androidx.appcompat.app

import android.app.ActionBar
import android.app.Activity

open class AppCompatActivity : Activity() {
    /**
     * Framework ActionBar here; AppCompat returns its own ActionBar type.
     */
    val supportActionBar: ActionBar?
        get() = actionBar
}
