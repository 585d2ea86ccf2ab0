/*
 * Drives the home activity MhHome through its side menu, popup menus, rating prompt, sharing,
 * contact screen, privacy form and extra page rows, and checks what each one shows or starts. Each
 * test starts a home with AppTest's startHome, picks menu rows by their title with selectMenu, and
 * reads the activities it starts from Robolectric's shadow of the launching activity. Some tests
 * rely on state kept between starts: the default news list saved through AppData, an open counter
 * in shared preferences, and a static flag in CheckRateApp that resetStatic clears to act like a
 * new process.
 */
package com.lorrolin.barcafcnews247

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.RatingBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import android.webkit.WebView
import android.content.pm.ActivityInfo

class MenuTest : AppTest() {
    @Test
    fun sideMenuShowsRowsWithIconsSelectedRowBoldAndHidesOnTapOutside() {
        val home = startHome()
        home.findViewById<View>(R.id.bMenu).performClick()
        val vMenu = home.findViewById<View>(R.id.vMenu)
        assertEquals(View.VISIBLE, vMenu.visibility)
        val listMenu = home.findViewById<ListView>(R.id.listMenu)
        // menuData is read after the bMenu click, so it holds the rows the open menu shows.
        val titles = home.menuData!!.map { it.title }
        assertTrue(titles.containsAll(listOf("Latest News", "Hot News", "English *", "Español", "Rate App", "Fixtures", "La Liga")))
        // Each row is built from the adapter with no recycled view, so the typeface checks see
        // what the adapter itself sets: row 0, the list now shown, is bold and row 1 is plain.
        val latest = listMenu.adapter.getView(0, null, listMenu).findViewById<TextView>(R.id.lblTitle)
        val hot = listMenu.adapter.getView(1, null, listMenu).findViewById<TextView>(R.id.lblTitle)
        assertEquals(Typeface.DEFAULT_BOLD, latest.typeface)
        assertEquals(Typeface.DEFAULT, hot.typeface)
        // Index 0 of compoundDrawables is the left drawable, where the row's icon sits.
        assertNotNull(hot.compoundDrawables[0])
        // Tapping vMenu itself, the area outside the list, hides the menu with INVISIBLE rather
        // than GONE.
        vMenu.performClick()
        assertEquals(View.INVISIBLE, vMenu.visibility)
    }

    @Test
    fun setHotAsDefaultIsSavedAndTheNextStartOpensHotNews() {
        val home = startHome()
        selectMenu(home, home.getString(R.string.set_hot_default))
        assertEquals(home.getString(R.string.saved), ShadowToast.getTextOfLatestToast())
        assertFalse(AppData.defaultNewsIsLatest(home))
        // The second start reads the saved choice, so it opens on Hot News, and its menu then
        // offers the opposite choice, set_latest_default.
        val next = startHome()
        assertEquals(home.getString(R.string.hot_news), next.findViewById<TextView>(R.id.lblTitle).text)
        next.findViewById<View>(R.id.bMenu).performClick()
        assertTrue(next.menuData!!.any { it.title == next.getString(R.string.set_latest_default) })
    }

    @Test
    fun aMenuOpenedFromARowsCallbackOnTheSameInstanceKeepsItsOwnCallback() {
        // getGuideHome is called before the start so that the home guide does not show over the
        // popups under test.
        AppData.getGuideHome(org.robolectric.RuntimeEnvironment.getApplication())
        val home = startHome()
        val menu = PopupMenu()
        val chosen = ArrayList<String>()
        // The same PopupMenu instance is shown again from inside its own callback. If the second
        // show lost its callback, or the first callback ran again on the click, chosen would stay
        // empty instead of holding "Second".
        menu.showPopupMenu(home, home.findViewById(R.id.bMore), arrayOf("First"), object : PopupMenu.TraVe {
            override fun ketQua(title: String) {
                menu.showPopupMenu(home, home.findViewById(R.id.bMenu), arrayOf("Second"), object : PopupMenu.TraVe {
                    override fun ketQua(title: String) { chosen.add(title) }
                })
            }
        })
        // Popups come up later on the main looper, so waitFor polls until the row text is shown
        // before it is clicked.
        waitFor("first menu") { findText(home.window.decorView, "First")?.isShown == true }
        findText(home.window.decorView, "First")!!.performClick()
        waitFor("second menu") { findText(home.window.decorView, "Second")?.isShown == true }
        findText(home.window.decorView, "Second")!!.performClick()
        assertEquals(listOf("Second"), chosen)
    }

    /**
     * Opens the rate view from the menu, sets the stars, confirms, and presses the dialog's
     * positive button. It returns the intent that the home started.
     */
    private fun rate(home: MhHome, stars: Float): Intent {
        selectMenu(home, home.getString(R.string.rate_app))
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.rateView).visibility)
        val confirm = home.findViewById<Button>(R.id.btnConfirmRate)
        // Confirm stays disabled until a rating is set.
        assertFalse(confirm.isEnabled)
        home.findViewById<RatingBar>(R.id.ratingBar).rating = stars
        confirm.performClick()
        assertEquals(View.GONE, home.findViewById<View>(R.id.rateView).visibility)
        pressDialogButton(AlertDialog.BUTTON_POSITIVE)
        return shadowOf(home).nextStartedActivity
    }

    @Test
    fun ratingFourStarsLeadsToTheStoreAndFewerToFeedbackMail() {
        val home = startHome()
        // Four stars leads to the store's details link. Three stars on the same home leads to a
        // SENDTO mail addressed to the feedback address.
        assertEquals("market://details?id=com.lorrolin.barcafcnews247", rate(home, 4f).dataString)
        val mail = rate(home, 3f)
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("feedback@clubnews.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
    }

    @Test
    fun ratePromptComesByItselfAfterTenOpensOncePerVersion() {
        // The open count lives under KeyNumberOfAccess in MySharedPreference. A stored 9 gives no
        // prompt on the next start, while a stored 10 makes the rate view visible.
        val prefs = org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("MySharedPreference", Context.MODE_PRIVATE)
        prefs.edit().putInt("KeyNumberOfAccess", 9).commit()
        assertEquals(View.GONE, startHome().findViewById<View>(R.id.rateView).visibility)
        prefs.edit().putInt("KeyNumberOfAccess", 10).commit()
        // resetStatic sets CheckRateApp's static hoi back to false, so the next start checks again
        // as a fresh process would.
        resetStatic(CheckRateApp::class.java, "hoi", false)
        assertEquals(View.VISIBLE, startHome().findViewById<View>(R.id.rateView).visibility)
        // Asked for this version: a new process does not ask again.
        resetStatic(CheckRateApp::class.java, "hoi", false)
        assertEquals(View.GONE, startHome().findViewById<View>(R.id.rateView).visibility)
    }

    @Test
    fun shareAppSharesTheStoreLink() {
        val home = startHome()
        selectMenu(home, home.getString(R.string.share_app))
        // Share starts a chooser; the intent it wraps sits in EXTRA_INTENT and carries the Play
        // Store link as its text.
        val chooser = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("https://play.google.com/store/apps/details?id=com.lorrolin.barcafcnews247", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun contactScreenCopiesTheAddressSendsFeedbackAndGoesBack() {
        val home = startHome()
        selectMenu(home, home.getString(R.string.contact_us))
        val contact = started<MhContact>(home)
        // Tapping the address copies it to the clipboard and shows the copied_mail_label toast.
        contact.findViewById<View>(R.id.email).performClick()
        val clipboard = contact.getSystemService(ClipboardManager::class.java)
        assertEquals("feedback@clubnews.example", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals(contact.getString(R.string.copied_mail_label), ShadowToast.getTextOfLatestToast())
        contact.findViewById<View>(R.id.btnFeedback).performClick()
        val mail = shadowOf(contact).nextStartedActivity
        // The feedback mail uses a bare mailto: with no address, and its subject begins with the
        // app name and version.
        assertEquals("mailto:", mail.dataString)
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT)!!.startsWith("Football Club News 1.0"))
        // bTroVe finishes the contact screen.
        contact.findViewById<View>(R.id.bTroVe).performClick()
        assertTrue(contact.isFinishing)
    }

    @Test
    fun privacySettingsRowShowsOnceConsentIsGatheredAndOpensTheForm() {
        val home = startHome()
        // The test waits for adsTool to be set so that consent gathering has run before the
        // privacy row is picked.
        waitFor("ads set up") { home.adsTool != null }
        selectMenu(home, home.getString(R.string.privacy_settings))
        // The privacy form comes up here as the latest AlertDialog, titled "Privacy options".
        val form = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(form.isShowing)
        assertEquals("Privacy options", shadowOf(form).title)
    }

    @Test
    fun moreRowsOpenTheirPagesPortraitOrLandscape() {
        val home = startHome()
        // Fixtures opens in MhWebDoc; League Table opens in MhWebNgang, which the manifest
        // declares landscape.
        selectMenu(home, "Fixtures")
        val page = started<MhWebDoc>(home)
        assertEquals("Fixtures", page.findViewById<TextView>(R.id.lblTitle).text)
        val url = shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadedUrl
        // The URL is passed as the assertion's message so that a failure shows it. Fixtures uses
        // id=1 with a key of at least ten word characters.
        assertTrue(url, url.matches(Regex("https://api.portal-host.example/datacate.aspx\\?apptintuc=1&id=1&key=\\w{10,}")))
        selectMenu(home, "League Table")
        val wide = started<MhWebNgang>(home)
        assertEquals("League Table", wide.findViewById<TextView>(R.id.lblTitle).text)
        assertTrue(shadowOf(wide.findViewById<WebView>(R.id.webView)).lastLoadedUrl.contains("datacate.aspx?apptintuc=1&id=2&key="))
        // The orientation is read from the manifest's ActivityInfo, not from the running window.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, wide.packageManager.getActivityInfo(wide.componentName, 0).screenOrientation)
    }
}
