package com.lorrolin.barcafcnews247

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.ads.AdNetworkStandIn
import com.squareup.picasso.PicassoProvider
import newsserver.NewsServer
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.nio.file.Path
import java.time.Duration

/** The news server stand-in with the sample data, started once for all tests of this JVM. */
val sampleServer: NewsServer by lazy { NewsServer.start(0, Path.of("stubs/news-server/news-data.json")) }

/**
 * Points the app's http and https requests at a server on this machine, as the run command does, and
 * trusts the news server stand-in's certificate.
 */
fun useServer(port: Int) {
    for (scheme in listOf("http", "https")) {
        System.setProperty("$scheme.proxyHost", "127.0.0.1")
        System.setProperty("$scheme.proxyPort", port.toString())
    }
    System.setProperty("javax.net.ssl.trustStore", NewsServer.keyStore().toString())
    System.setProperty("javax.net.ssl.trustStorePassword", NewsServer.PASSWORD)
}

/** Sets a private static field, resetting the state that one app process would start with. */
fun resetStatic(cls: Class<*>, name: String, value: Any?) {
    cls.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
}

/** Runs the main looper (and its clock) until cond holds. */
fun waitFor(what: String = "condition", timeoutMs: Long = 15000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (cond()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(10)
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Presses a button of the dialog shown last; dialogs run their listeners through the main looper. */
fun pressDialogButton(which: Int) {
    org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick()
    idle()
}

/** The first view under root showing exactly text (a popup row, a menu cell). */
fun findText(root: View, text: String): TextView? {
    if (root is TextView && root.text.toString() == text) return root
    if (root is ViewGroup) for (i in 0 until root.childCount) findText(root.getChildAt(i), text)?.let { return it }
    return null
}

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before
    fun startHost() {
        useServer(sampleServer.port())
        // Robolectric does not create manifest providers: the host does, as Android would.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.lorrolin.barcafcnews247.com.squareup.picasso")
        resetStatic(CellTin::class.java, "dbHelper", null)
        resetStatic(CheckRateApp::class.java, "hoi", false)
        resetStatic(com.google.android.ump.UserMessagingPlatform::class.java, "updated", false)
        resetStatic(GoogleMobileAdsConsentManager::class.java, "instance", null)
        AdNetworkStandIn.fillText = null
    }

    /** Starts the launcher activity as the host does and waits for the first list. */
    fun startHome(): MhHome {
        val home = Robolectric.buildActivity(MhHome::class.java).setup().get()
        waitFor("news list") { home.dsTin?.isNotEmpty() == true && home.pDangTai.visibility == View.GONE }
        return home
    }

    fun row(home: MhHome, position: Int): View = home.lvTin.adapter.getView(position, null, home.lvTin)

    /** Opens the side menu and taps the row whose title starts with title. */
    fun selectMenu(home: MhHome, title: String) {
        home.findViewById<View>(R.id.bMenu).performClick()
        val ix = home.menuData!!.indexOfFirst { it.title!!.startsWith(title) }
        check(ix >= 0) { "no menu row $title in ${home.menuData!!.map { it.title }}" }
        val listMenu = home.findViewById<android.widget.ListView>(R.id.listMenu)
        listMenu.adapter.getView(ix, null, listMenu).performClick()
    }

    /** The activity that activity started last, created as Android would create it. */
    inline fun <reified T : Activity> started(activity: Activity): T {
        val intent: Intent = shadowOf(activity).nextStartedActivity
        check(intent.component?.className == T::class.java.name) { "started $intent" }
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }
}
