package com.lorrolin.barcafcnews247

import android.app.NotificationManager
import android.content.Intent
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.google.android.ump.UserMessagingPlatform
import newsserver.NewsServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class HomeTest : AppTest() {
    private val ids get() = (MhHome.currentActivity().dsTin!!).map { it.id }

    private fun waitForReload(home: MhHome, before: List<Long>) =
        waitFor("reload") { home.pDangTai.visibility == View.GONE && ids != before }

    @Test
    fun appStartCountsOpenMakesChannelDropsOldReadMarksAndLoadsLatest() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals(1, CheckRateApp.laySoLan(app))
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("notification_channel_id"))
        val db = DBHelper(app, null)
        db.upsertRead(1L)
        db.upsertRead(2L)
        db.writableDatabase.execSQL("UPDATE tbl_read SET created_at = ? WHERE id = ?", arrayOf<Any>("2000-01-01", 1))

        val home = startHome()
        assertFalse(db.isRead(1L))
        assertTrue(db.isRead(2L))
        assertTrue(UserMessagingPlatform.getConsentInformation(app).canRequestAds())
        assertEquals(app.getString(R.string.latest_news), home.findViewById<TextView>(R.id.lblTitle).text)
        assertEquals(listOf(1050L, 1048, 1047, 1046, 1045, 1043, 1042, 1041, 1040, 1038, 1037, 1036), ids)
    }

    @Test
    fun rowsShowTitleSourceAgeShortDescriptionHiddenAndReadRowsGrey() {
        val home = startHome()
        DBHelper(home, null).upsertRead(1048L)
        val first = row(home, 0)
        val read = row(home, 1)
        assertEquals("Late Ruiz header seals 2-1 win over Valle CF", first.findViewById<TextView>(R.id.lblTitle).text.toString())
        assertEquals("clubnews.example - Just now", first.findViewById<TextView>(R.id.lblTime).text)
        assertEquals("sport.example - 48 minutes ago", read.findViewById<TextView>(R.id.lblTime).text)
        assertTrue(first.findViewById<TextView>(R.id.lblDes).text.length >= 5)
        assertEquals("", row(home, 6).findViewById<TextView>(R.id.lblDes).text.toString())
        assertEquals(Color.BLACK, first.findViewById<TextView>(R.id.lblTitle).currentTextColor)
        assertEquals(Color.parseColor("#555555"), read.findViewById<TextView>(R.id.lblTitle).currentTextColor)
        assertEquals(View.GONE, first.findViewById<View>(R.id.bXoa).visibility)
    }

    @Test
    fun pullingTheListDownAtItsTopReloadsIt() {
        val home = startHome()
        val swipe = home.findViewById<View>(R.id.keoTaiLai)
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 50f, MotionEvent.ACTION_MOVE to 150f, MotionEvent.ACTION_UP to 250f)) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100f, y, 0))
        }
        assertEquals(View.VISIBLE, home.pDangTai.visibility)
        waitFor("reloaded") { home.pDangTai.visibility == View.GONE }
        assertEquals(12, ids.size)
    }

    @Test
    fun failsOverToTheNextServerOverHttpsAndShowsCantConnectWhenAllFail() {
        val home = startHome()
        // Every server the app tries fails here: this one notes each request's first line and hangs up.
        val requests = CopyOnWriteArrayList<String>()
        val refusing = ServerSocket(0)
        thread(isDaemon = true) { while (true) refusing.accept().use { requests.add(it.getInputStream().bufferedReader().readLine() ?: "") } }
        useServer(refusing.localPort)
        home.findViewById<View>(R.id.btnReload).performClick()
        waitFor("can't connect dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals(home.getString(R.string.cant_connect_server), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertEquals(View.GONE, home.findViewById<View>(R.id.keoTaiLai).visibility)
        // The fallback server was asked over TLS too: the key never went out in the clear.
        assertTrue(requests.size >= 2)
        assertTrue(requests.toString(), requests.all { it.startsWith("CONNECT api.portal-host.example:443 ") })
    }

    @Test
    fun lastRowLoadsTheNextPageOnce() {
        val home = startHome()
        row(home, 11)
        row(home, 11)
        waitFor("next page") { home.dsTin!!.size > 12 }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300))
        assertEquals(24, ids.distinct().size)
        assertEquals(24, ids.size)
        assertTrue(ids.drop(12).all { it < 1036 })
    }

    @Test
    fun hotAndLatestRowsReloadTheListAndTitle() {
        val home = startHome()
        val latest = ids
        selectMenu(home, home.getString(R.string.hot_news))
        waitForReload(home, latest)
        assertEquals(home.getString(R.string.hot_news), home.findViewById<TextView>(R.id.lblTitle).text)
        assertEquals(listOf(1050L, 1047, 1043, 1040, 1036, 1032, 1028, 1024, 1021, 1016, 1012, 1007), ids)
        selectMenu(home, home.getString(R.string.latest_news))
        waitFor("latest") { ids == latest }
        assertEquals(home.getString(R.string.latest_news), home.findViewById<TextView>(R.id.lblTitle).text)
    }

    @Test
    fun languageRowSavesTheCodeAndReloadsInThatLanguage() {
        val home = startHome()
        val english = ids
        selectMenu(home, "Español")
        waitForReload(home, english)
        assertEquals("es", AppData.getLangCode(home))
        assertEquals(listOf(1049L, 1044, 1039, 1035, 1030, 1025, 1020, 1015, 1010, 1004), ids)
        home.findViewById<View>(R.id.bMenu).performClick()
        assertTrue(home.menuData!!.any { it.title == "Español *" })
    }

    @Test
    fun subCategoryRowListsThatSubCategory() {
        val home = startHome()
        selectMenu(home, "Transfers")
        waitForReload(home, ids)
        assertEquals("Transfers", home.findViewById<TextView>(R.id.lblTitle).text)
        assertEquals(listOf(1047L, 1044, 1040, 1034, 1026, 1019, 1015, 1005), ids)
    }

    private fun serverWithUpdate(update: String): NewsServer {
        val text = Files.readString(Path.of("stubs/news-server/news-data.json"))
        val data = Files.createTempFile("news", ".json")
        Files.writeString(data, text.replaceFirst(Regex("\"update\"\\s*:\\s*\\{[^}]*\\}"), "\"update\": $update"))
        return NewsServer.start(0, data).also { useServer(it.port()) }
    }

    @Test
    fun bMoreDoesNothingWhileNoListHasLoaded() {
        // A first reply that is not news data (its Table3 row has no CodeVersion) leaves no list.
        val server = serverWithUpdate("{}")
        val home = Robolectric.buildActivity(MhHome::class.java).setup().get()
        waitFor("reply") { home.pDangTai.visibility == View.GONE }
        assertNull(home.dsTin)
        home.findViewById<View>(R.id.bMore).performClick()
        assertNull(home.findViewById<View>(R.id.vCont))
        server.stop()
    }

    @Test
    fun table3DecidesBetweenUpdateAndNewAppNotices() {
        val update = serverWithUpdate("""{"CodeVersion": 2, "PackageNew": "", "PackageAds": "", "ReadType": 0}""")
        val home = startHome()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(home.getString(R.string.ask_update), shadowOf(dialog).message)
        pressDialogButton(android.app.AlertDialog.BUTTON_POSITIVE)
        assertEquals("market://details?id=com.lorrolin.barcafcnews247", shadowOf(home).nextStartedActivity.dataString)
        assertEquals(2, AdsTool.countFull)
        update.stop()

        val newApp = serverWithUpdate("""{"CodeVersion": 2, "PackageNew": "org.example.clubnews2!d!Try our new app", "PackageAds": "", "ReadType": 0}""")
        val home2 = startHome()
        assertEquals("Try our new app", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        pressDialogButton(android.app.AlertDialog.BUTTON_POSITIVE)
        assertEquals(Intent.ACTION_VIEW, shadowOf(home2).nextStartedActivity.action)
        newApp.stop()
    }
}
