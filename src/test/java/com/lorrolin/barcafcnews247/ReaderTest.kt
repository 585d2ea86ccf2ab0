/*
 * Tests reading articles from the home list: opening a row in MhWebDoc, stored copies, source
 * pages, favorites, archiving the top 12 articles, the archived list, the ads and the first-run
 * guides. Articles come from the test server through startHome, and a DBHelper opened directly
 * checks what the app stored. open clicks a row's image, runs the main looper, and returns the
 * activity that home started. web gives the Robolectric shadow of that activity's WebView, so
 * tests can read the last URL or HTML it loaded. Tests that touch ads wait first for home.adsTool,
 * which is set once ads are ready.
 */
package com.lorrolin.barcafcnews247

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.android.gms.ads.AdNetworkStandIn
import com.google.android.gms.ads.nativead.NativeAdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

class ReaderTest : AppTest() {
    private fun open(home: MhHome, position: Int): MhWebDoc {
        // idle lets the queued start go through before started reads it.
        row(home, position).findViewById<View>(R.id.vImg).performClick()
        idle()
        return started(home)
    }

    private fun web(activity: MhWebDoc) = shadowOf(activity.findViewById<WebView>(R.id.webView))

    @Test
    fun readingAnOnlineArticleLoadsItsReadLinkAndMarksItRead() {
        val home = startHome()
        waitFor("ads set up") { home.adsTool != null }
        // The stand-in network fills nothing: the interstitial callback says false and reading goes on.
        val doc = open(home, 0)
        assertEquals(doc.getString(R.string.read_news), doc.findViewById<TextView>(R.id.lblTitle).text)
        // An online article loads ReadApi with the row's id, here 1050 for row 0, download=0 and a
        // UserId of at least ten word characters.
        assertTrue(web(doc).lastLoadedUrl.matches(Regex("https://api.portal-host.example/ReadApi.aspx\\?key=\\w+&Id=1050&download=0&UserId=\\w{10,}")))
        // Opening the article also marks it read in the database.
        assertTrue(DBHelper(home, null).isRead(1050L))
        // The read page gets one banner in adsBannerView; the source page tested below gets none.
        assertEquals(1, doc.findViewById<ViewGroup>(R.id.adsBannerView).childCount)
        doc.findViewById<View>(R.id.btnShare).performClick()
        val share = shadowOf(doc).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // Sharing from the reader sends the article's source link.
        assertEquals("https://www.clubnews.example/match/valle-cf-report", share.getStringExtra(Intent.EXTRA_TEXT))
        // The reader's guide points at btnFavorite on the first article read.
        waitFor("reader guide") { findText(doc.window.decorView, "Save articles to your Favorites to read them later") != null }
    }

    @Test
    fun archivedArticleShowsItsStoredHtml() {
        val home = startHome()
        val news = home.dsTin!![0]
        // With html set and archive true, opening the row loads the stored HTML through
        // loadDataWithBaseURL, based on the API host, instead of a ReadApi URL.
        news.html = "<h1>Stored copy</h1>"
        news.archive = true
        DBHelper(home, null).upsertNews(news)
        val doc = open(home, 0)
        val page = web(doc).lastLoadDataWithBaseURL
        assertEquals("<h1>Stored copy</h1>", page.data)
        assertEquals("https://api.portal-host.example", page.baseUrl)
    }

    @Test
    fun sourceOpensWithoutAdsFromTheReaderAndForArticlesWithoutContent() {
        val home = startHome()
        waitFor("ads set up") { home.adsTool != null }
        val doc = open(home, 0)
        doc.findViewById<View>(R.id.bSource).performClick()
        // A source page opened from the reader has the view_source_news title, loads the link
        // directly, and hides btnFavorite.
        val source = started<MhWebDoc>(doc)
        assertEquals(source.getString(R.string.view_source_news), source.findViewById<TextView>(R.id.lblTitle).text)
        assertEquals("https://www.clubnews.example/match/valle-cf-report", web(source).lastLoadedUrl)
        assertEquals(0, source.findViewById<ViewGroup>(R.id.adsBannerView).childCount)
        assertEquals(View.GONE, source.findViewById<View>(R.id.btnFavorite).visibility)
        // 1046 has no content of its own ("c": false): it opens at its source.
        assertEquals(home.dsTin!![3].link, web(open(home, 3)).lastLoadedUrl)
    }

    @Test
    fun favoriteToggleSavesAndRemovesTheArticle() {
        val home = startHome()
        val doc = open(home, 0)
        val button = doc.findViewById<View>(R.id.btnFavorite)
        // createdFromResId tells which drawable the background came from: i_favo before the toggle
        // and i_favod after it.
        assertEquals(R.drawable.i_favo, shadowOf(button.background).createdFromResId)
        button.performClick()
        assertEquals(R.drawable.i_favod, shadowOf(button.background).createdFromResId)
        selectMenu(home, home.getString(R.string.favorite))
        // The favorites list now holds only article 1050.
        assertEquals(listOf(1050L), home.dsTin!!.map { it.id })
        // A second tap removes the favorite. With no favorites left, the menu no longer lists the
        // favorite row.
        button.performClick()
        assertFalse(DBHelper(home, null).isFavorite(1050L))
        home.findViewById<View>(R.id.bMenu).performClick()
        assertTrue(home.menuData!!.none { it.title == home.getString(R.string.favorite) })
    }

    private fun chooseArchive(home: MhHome) {
        home.findViewById<View>(R.id.bMore).performClick()
        findText(home.window.decorView, "Archive top 12 news")!!.performClick()
    }

    @Test
    fun archiveTopNStoresEachArticleWithProgressAndCanBeCancelled() {
        // The home guide has been seen, so its popup does not come up over the archive choice.
        AppData.getGuideHome(org.robolectric.RuntimeEnvironment.getApplication())
        val home = startHome()
        val db = DBHelper(home, null)
        // Row 1 already has stored HTML, so archiving skips it: the progress toasts go 1/12 to
        // 11/12, yet 12 articles end up archived and row 1 keeps "<p>kept</p>".
        val stored = home.dsTin!![1].also { it.html = "<p>kept</p>"; it.archive = true }
        db.upsertNews(stored)
        chooseArchive(home)
        waitFor("archive complete") { ShadowToast.getTextOfLatestToast() == home.getString(R.string.archive_complete) }
        // 11 downloads out of 12: the stored one is skipped before the count.
        assertTrue((1..11).all { ShadowToast.showedToast("Archiving ($it/12)") })
        assertFalse(ShadowToast.showedToast("Archiving (12/12)"))
        val archived = db.getArchived()
        assertEquals(12, archived.size)
        assertTrue(archived.all { it.hasHtml() })
        assertTrue(archived.first { it.id == 1050L }.html.contains("Late Ruiz header"))
        assertEquals("<p>kept</p>", db.getNewsById(stored.id)!!.html)

        // The second run is cancelled by tapping bMore once the first article is stored, so fewer
        // than 12 are archived. After that tap, bMore's background is i_tai.
        db.deleteAllArchive()
        chooseArchive(home)
        waitFor("first article") { db.getArchived().isNotEmpty() }
        home.findViewById<View>(R.id.bMore).performClick()
        assertEquals(R.drawable.i_tai, shadowOf(home.findViewById<View>(R.id.bMore).background).createdFromResId)
        waitFor("cancelled") { ShadowToast.getTextOfLatestToast() == home.getString(R.string.archive_complete) }
        assertTrue(db.getArchived().size < 12)
    }

    @Test
    fun aReplyForACancelledArchiveIsNotStoredInTheNextOne() {
        AppData.getGuideHome(org.robolectric.RuntimeEnvironment.getApplication())
        val home = startHome()
        // A proxy that holds every connection until the gate opens, then pipes it to the sample server.
        val held = ServerSocket(0)
        // Until countDown, no connection is accepted, so every archive request waits at the proxy.
        val gate = CountDownLatch(1)
        thread(isDaemon = true) {
            gate.await()
            while (true) {
                val client = held.accept()
                val back = Socket(InetAddress.getLoopbackAddress(), sampleServer.port())
                thread(isDaemon = true) { runCatching { client.getInputStream().transferTo(back.getOutputStream()) } }
                // One thread copies each direction; the client socket closes once the server side
                // ends.
                thread(isDaemon = true) { runCatching { back.getInputStream().transferTo(client.getOutputStream()) }; client.close() }
            }
        }
        // useServer points the app at the proxy's port.
        useServer(held.localPort)
        chooseArchive(home)
        // Reaching viTriDangTai 0 shows that the run has started on its first article.
        waitFor("first archive's request") { home.viTriDangTai == 0 }
        // This tap cancels the first run. The second run then starts while the first run's request
        // is still held.
        home.findViewById<View>(R.id.bMore).performClick()
        chooseArchive(home)
        waitFor("second archive's request") { home.viTriDangTai == 0 }
        // Both runs' replies now arrive. Each archived page must contain its own title as an h1,
        // so a late reply from the cancelled run stored under another article would show up here
        // by its id.
        gate.countDown()
        waitFor("archive complete") { ShadowToast.getTextOfLatestToast() == home.getString(R.string.archive_complete) }
        val archived = DBHelper(home, null).getArchived()
        assertEquals(12, archived.size)
        assertEquals(listOf<Long>(), archived.filter { !it.html.contains("<h1>" + it.title + "</h1>") }.map { it.id })
    }

    @Test
    fun archivedListWorksOfflineAndDeletesOneOrAll() {
        val home = startHome()
        val db = DBHelper(home, null)
        home.dsTin!!.take(3).forEach { it.archive = true; it.html = "<p>${it.id}</p>"; db.upsertNews(it) }
        // The port comes from a socket that is closed at once, so nothing answers there. The
        // archived list must therefore come from the database alone.
        useServer(java.net.ServerSocket(0).use { it.localPort })
        selectMenu(home, home.getString(R.string.archived))
        assertEquals(listOf(1050L, 1048, 1047), home.dsTin!!.map { it.id })
        val first = row(home, 0)
        // Archived rows show bXoa. Tapping it on row 0 removes 1050 from the database and from the
        // adapter.
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.bXoa).visibility)
        first.findViewById<View>(R.id.bXoa).performClick()
        assertEquals(listOf(1048L, 1047), db.getArchived().map { it.id })
        assertEquals(2, home.lvTin.adapter.count)
        // In the archived list bMore shows i_xoa. Confirming its dialog deletes every archived
        // article and empties the list.
        assertEquals(R.drawable.i_xoa, shadowOf(home.findViewById<View>(R.id.bMore).background).createdFromResId)
        home.findViewById<View>(R.id.bMore).performClick()
        pressDialogButton(AlertDialog.BUTTON_POSITIVE)
        assertTrue(db.getArchived().isEmpty())
        assertEquals(0, home.lvTin.adapter.count)
    }

    @Test
    fun filledAdsShowANativeAdInRowTwoAndABanner() {
        // Setting fillText makes the ad classes fill native and interstitial loads with this text.
        AdNetworkStandIn.fillText = "Club shop sale"
        val home = startHome()
        // Building row 2 is what sets up the native ad slot, saveViewAds.
        row(home, 2)
        waitFor("native ad") { home.saveViewAds?.visibility == View.VISIBLE }
        val ad = home.saveViewAds!!.getChildAt(0) as NativeAdView
        assertEquals("Club shop sale", (ad.headlineView as TextView).text)
        // The filled native ad shows its headline while its icon view stays GONE.
        assertEquals(View.GONE, ad.iconView!!.visibility)
        assertEquals(1, home.findViewById<RelativeLayout>(R.id.adsBannerView).childCount)
    }

    @Test
    fun interstitialShowsOnlyWhenSettingsAndCountAllow() {
        AdNetworkStandIn.fillText = "Full screen"
        val home = startHome()
        waitFor("ads set up") { home.adsTool != null }
        val tool = home.adsTool!!
        val shown = ArrayList<Boolean>()
        val block = object : AdsTool.BlockAdsInterstitial {
            override fun goiLai(daHienTs: Boolean) { shown.add(daHienTs) }
        }
        // The server asks for countFull 2 without firstFull: the 2nd and 4th requests show one.
        repeat(4) { tool.showAdsInterstitial(block); waitFor("callback") { shown.size == it + 1 } }
        // With countFull 2, request 1 gives false, request 2 true, request 3 false and request 4
        // true.
        assertEquals(listOf(false, true, false, true), shown)
        // With showFull or with showAds false, each call answers false whatever the count; both
        // flags are set back to true before the final check.
        AdsTool.showFull = false
        tool.showAdsInterstitial(block); tool.showAdsInterstitial(block)
        AdsTool.showFull = true
        AdsTool.showAds = false
        tool.showAdsInterstitial(block); tool.showAdsInterstitial(block)
        AdsTool.showAds = true
        assertEquals(listOf(false, true, false, true, false, false, false, false), shown)
    }

    @Test
    fun homeGuideShowsOnBMoreThenBMenuOnce() {
        val home = startHome()
        // The first guide points at bMore with the archive text. After Close, the second guide
        // points at bMenu.
        waitFor("guide") { findText(home.window.decorView, "Close") != null }
        assertNotNull(findText(home.window.decorView, "Archive news to read when you are offline"))
        findText(home.window.decorView, "Close")!!.performClick()
        waitFor("second guide") { findText(home.window.decorView, "Latest News, Hot News, Archived Articles, Favorites, and more...") != null }
        findText(home.window.decorView, "Close")!!.performClick()
        val next = startHome()
        waitFor("ads set up") { next.adsTool != null }
        // One second of looper time gives a guide time to appear before the test checks that none
        // does on the second start.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertNull(findText(next.window.decorView, "Close"))
    }
}
