/*
 * Shows a news list picked from a side menu and lets the user archive the top items for offline
 * reading. taiLaiTin fills the list either from the local database (archived and favorite lists)
 * or from a server JSON reply. The same reply can also carry the server time, update and ad
 * settings, and extra menu data, which khoiTaoListMenu and createLink use later. Archiving copies
 * the list into dsDown and walks it with viTriDangTai, one HTTP fetch per item, through taiTin's
 * callbacks. onCreate must store the instance in shared and build the menu before a selection
 * exists.
 */
package com.lorrolin.barcafcnews247

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.Button
import android.widget.ListView
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

import com.lorrolin.barcafcnews247.Utilities.Companion.alertConfirm
import com.lorrolin.barcafcnews247.Utilities.Companion.alertConfirm2
import com.lorrolin.barcafcnews247.Utilities.Companion.daCaiDat
import com.lorrolin.barcafcnews247.Utilities.Companion.denChPlay
import com.lorrolin.barcafcnews247.Utilities.Companion.feedbackEmail
import com.lorrolin.barcafcnews247.Utilities.Companion.moUngDung
import com.lorrolin.barcafcnews247.Utilities.Companion.shareText
import com.lorrolin.barcafcnews247.Utilities.Companion.showPopupMenu
import com.lorrolin.barcafcnews247.Utilities.Companion.thongBao

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MhHome : AppCompatActivity() {
    private lateinit var lblTitle: TextView
    private lateinit var bMore: Button
    lateinit var lvTin: ListView
    lateinit var pDangTai: RelativeLayout
    private lateinit var bMenu: Button
    private lateinit var vMenu: RelativeLayout
    private lateinit var listMenu: ListView
    private lateinit var keoTaiLai: SwipeRefreshLayout

    /**
     * The current menu row, whose type string decides which list taiLaiTin loads; while it is null
     * getTypeOfNews returns "".
     */
    var selectedMenuObj: ObjMenu? = null
    /**
     * Menu rows in display order; a row's position is the index that selectedMenu receives.
     */
    var menuData: ArrayList<ObjMenu>? = null
    /**
     * The rows currently shown; reloadListViewTin refills this same list object in place.
     */
    var dsTin: ArrayList<ObjNews>? = null
    /**
     * Queue of items being archived; a non-null, non-empty queue with viTriDangTai in range counts
     * as a running download, and setting it to null cancels the chain.
     */
    var dsDown: ArrayList<ObjNews>? = null

    /**
     * Server time in milliseconds, parsed from the first reply's Table1; 0 means not parsed yet,
     * so a later reply tries again.
     */
    var serverDatetime: Long = 0
    /**
     * Local clock value in milliseconds, taken when serverDatetime is filled.
     */
    var demGio: Long = 0

    /**
     * Seconds since the epoch at the last taiLaiTin call; newsIsOld measures staleness from it.
     */
    private var lastReload: Long = currentTimeSeconds()

    private fun currentTimeSeconds(): Long = System.currentTimeMillis() / 1000

    /**
     * Archived and favorite lists never go stale. Latest news is stale after 30 minutes and other
     * server lists after 60: with a reload at 1000 s and now at 2800 s, demPhut is 30, so latest
     * news reloads but hot news does not.
     */
    private fun newsIsOld(): Boolean {
        if (isOffNews()) return false

        val demPhut = (currentTimeSeconds() - lastReload) / 60
        if (getTypeOfNews() == getString(R.string.latest_news)) {
            if (demPhut >= 30) return true
        } else if (demPhut >= 60) {
            return true
        }
        return false
    }

    override fun onResume() {
        super.onResume()
        checkNewsAfterResume()
    }

    /**
     * The favorite list is always re-read from the database on resume, and other lists only once
     * newsIsOld says so; otherwise the existing rows are only redrawn. The cast relies on the
     * adapter always being the CellTin set by reloadListViewTin.
     */
    private fun checkNewsAfterResume() {
        if (getTypeOfNews() == getString(R.string.favorite)) {
            taiLaiTin()
            return
        }

        if (newsIsOld()) {
            taiLaiTin()
            return
        }

        if (lvTin.adapter != null) {
            val cellTin = lvTin.adapter as CellTin
            cellTin.notifyDataSetChanged()
        }
    }

    /**
     * Index in dsDown of the item being fetched, or -1 when no archive run is active.
     */
    var viTriDangTai: Int = -1
    /**
     * How many of the chosen count were dropped before downloading, so the progress toast's total
     * equals the number the user picked: picking 30 with 25 left gives 5, and the toast reads
     * 1/30.
     */
    var tinDaBiLoai: Int = 0
    /**
     * Kept so each new progress toast can cancel the previous one instead of queueing behind it.
     */
    private var tbDown: Toast? = null
    /**
     * Container for the native ad; loadAds does nothing while it is null.
     */
    var saveViewAds: RelativeLayout? = null

    /**
     * Copy of CellTin.currentTimeAdapter taken when a native ad finished loading; when the two
     * differ, loadAds requests a fresh native ad instead of moving the old one.
     */
    private var currentTimeAdapter: Long = 0
    private lateinit var consentInformation: ConsentInformation
    private var googleMobileAdsConsentManager: GoogleMobileAdsConsentManager? = null

    var adsTool: AdsTool? = null

    /**
     * Sets the flag on adsTool before the activity is torn down.
     */
    override fun onDestroy() {
        adsTool?.isDestroyed = true
        super.onDestroy()
    }

    /**
     * Order matters here: requestFeature has to run before setContentView adds content,
     * edge-to-edge is enabled before super.onCreate, and the action bar is hidden both through the
     * support and the platform bar.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            enableEdgeToEdge()
        }
        super.onCreate(savedInstanceState)

        window.requestFeature(Window.FEATURE_ACTION_BAR)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        try {
            supportActionBar?.hide()
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }

        try {
            actionBar?.hide()
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }

        setContentView(R.layout.mh_home)
        Log.v("tvddd", "MhHome onCreate =========")

        val db = DBHelper(this, null)
        // Clears old read records from the database each time the activity is created.
        db.deleteOldRead()

        // Insets are handled only on API 35 and up, where edge-to-edge is enabled above. The top
        // padding uses the status bar height from the decor view's root insets, and the other
        // sides use system bars plus display cutout. Returning CONSUMED keeps child views from
        // applying the insets again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            val mainView = findViewById<View>(R.id.main_view)
            ViewCompat.setOnApplyWindowInsetsListener(mainView) { v, insets ->
                val systemInsets = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
                )
                val statusBarHeight =
                    window.decorView.rootWindowInsets.getInsets(WindowInsets.Type.statusBars())
                        .top
                v.setPadding(
                    systemInsets.left, statusBarHeight, systemInsets.right, systemInsets.bottom
                )
                WindowInsetsCompat.CONSUMED
            }
        }

        lblTitle = findViewById(R.id.lblTitle)
        bMore = findViewById(R.id.bMore)
        lvTin = findViewById(R.id.lvTin)
        pDangTai = findViewById(R.id.pDangTai)
        bMenu = findViewById(R.id.bMenu)
        vMenu = findViewById(R.id.vMenu)
        listMenu = findViewById(R.id.listMenu)
        keoTaiLai = findViewById(R.id.keoTaiLai)

        // Must be set before anything calls currentActivity, which reads this lateinit field.
        shared = this

        AppData.removeArchivedAndFavoriteData(this)

        khoiTaoListMenu()
        // At this point the menu holds no server data, so row 0 is always latest news and row 1
        // hot news; the saved default picks between them.
        selectedMenuObj = menuData!!.get(if (AppData.defaultNewsIsLatest(this)) 0 else 1)

        loadControls()
        taiLaiTin()
        loadTitle()
        loadConsentAds()
        if (CheckRateApp.checkToShowRate(this)) rateApp()
    }

    /**
     * Asks for a consent status update and, on success, shows the consent form if one is required;
     * failures in either step are only logged. Ads are not requested here; loadAdsTool does that
     * through its own consent manager.
     */
    private fun loadConsentAds() {
        val params = ConsentRequestParameters.Builder().build()
        consentInformation = UserMessagingPlatform.getConsentInformation(this)
        consentInformation.requestConsentInfoUpdate(
            this, params, {
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                    this
                ) { loadAndShowError: FormError? ->
                    if (loadAndShowError != null) {
                        Log.v(
                            "tvddd", loadAndShowError.getErrorCode().toString() + ", " +
                                    loadAndShowError.getMessage()
                        )
                    }
                }
            }, { requestConsentError: FormError ->
                Log.v(
                    "tvddd", requestConsentError.getErrorCode()
                        .toString() + ", " + requestConsentError.getMessage()
                )
            })
    }


    /**
     * Archives dsDown[viTriDangTai], then advances the index and calls itself again. An item whose
     * HTML is already stored is only marked archived and skipped at once, without a network call.
     * Otherwise the article is fetched and the callback stores it and moves on. Once the index
     * passes the end, or dsDown is null, the else branch ends the run: it clears the queue, resets
     * the index to -1, shows the completion toast and refreshes the button.
     */
    fun taiTin() {
        if (dsDown != null && viTriDangTai < dsDown!!.size) {
            // Refreshed on every step so bMore shows the cancel icon while isDownloading holds.
            taiBtnMore()
            val obj = dsDown!![viTriDangTai]
            try {
                val db = DBHelper(this, null)
                val dbObj = db.getNewsById(obj.id)
                if (dbObj != null && dbObj.hasHtml()) {
                    dbObj.archive = true
                    db.upsertNews(dbObj)
                    viTriDangTai++
                    taiTin()
                    return
                }

                val diaChi = AppData.getReadLink(this, obj.id, true)
                // Holds the queue's identity, so the callback can tell whether dsDown was replaced
                // by a new run while this request was pending.
                val dangTai = dsDown
                HttpUtil().get(this, diaChi, object : HttpUtil.TraVeHttp {
                    override fun traVe(value: String?) {
                        // A reply for a list that was cancelled and replaced by a new one while the
                        // request was in flight belongs to no running chain and is dropped; after a
                        // cancel alone the index is bounds-checked again before use.
                        if (dsDown != null && dsDown !== dangTai) return
                        // An empty reply, or an index out of range, stores nothing for that item,
                        // but the chain still advances below. After a cancel, dsDown is null, so
                        // the index goes from -1 to 0 and the next taiTin call takes the finishing
                        // branch.
                        if (value != null && value.length != 0 && dsDown != null && viTriDangTai >= 0 && viTriDangTai < dsDown!!.size) {
                            val news = dsDown!![viTriDangTai]

                            try {
                                news.html = value
                                news.archive = true
                                val db = DBHelper(this@MhHome, null)
                                db.upsertNews(news)

                                tbDown?.cancel()
                                // Shows viTriDangTai + 1 over dsDown.size + tinDaBiLoai: the third
                                // item of a run where 30 were picked and 25 remained reads 3/30.
                                tbDown = Toast.makeText(
                                    this@MhHome,
                                    getString(R.string.archiving_) + (viTriDangTai + 1) + "/" + (dsDown!!.size + tinDaBiLoai) + ")",
                                    Toast.LENGTH_SHORT
                                )
                                tbDown?.show()
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                        viTriDangTai++
                        taiTin()
                    }
                })
            } catch (e: JSONException) {
                e.printStackTrace()
                // A JSON failure while reading the stored copy skips the item and continues with
                // the next one.
                viTriDangTai++
                taiTin()
            }
        } else {
            // Finishing branch, also reached after a cancel; it always resets the index to -1, so
            // isDownloading turns false.
            if (dsDown != null) {
                dsDown!!.clear()
                dsDown = null
            }
            viTriDangTai = -1
            tbDown?.cancel()
            tbDown = Toast.makeText(this, getString(R.string.archive_complete), Toast.LENGTH_SHORT)
            tbDown?.show()

            taiBtnMore()
        }
    }

    /**
     * The catch covers the !! on a null selection, so callers always get a string back, "" when
     * nothing is selected.
     */
    fun getTypeOfNews(): String {
        try {
            return selectedMenuObj!!.type
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    /**
     * True for the two lists that come only from the local database.
     */
    fun isOffNews(): Boolean {
        val typeNews = getTypeOfNews()
        return (typeNews == getString(R.string.archived) || typeNews == getString(R.string.favorite))
    }

    private fun loadTitle() {
        taiBtnMore()
        try {
            // The menu row's title becomes the screen title; a null selection leaves the old text
            // in place.
            lblTitle.text = selectedMenuObj!!.title
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun isDownloading(): Boolean {
        return dsDown != null && dsDown!!.size > 0 && viTriDangTai >= 0 && viTriDangTai < dsDown!!.size
    }

    /**
     * Picks bMore's icon by priority. A running download shows the cancel icon. Archived and
     * favorite lists show the delete icon, but only while the database has such rows. Every other
     * list shows the download icon.
     */
    fun taiBtnMore() {
        val typeNews = getTypeOfNews()
        if (isDownloading()) {
            bMore.setBackgroundResource(R.drawable.i_huy)
            bMore.visibility = View.VISIBLE
        } else if (typeNews == getString(R.string.archived)) {
            bMore.setBackgroundResource(R.drawable.i_xoa)
            val db = DBHelper(this, null)
            bMore.visibility = if (db.hasArchived()) View.VISIBLE else View.GONE
        } else if (typeNews == getString(R.string.favorite)) {
            bMore.setBackgroundResource(R.drawable.i_xoa)
            val db = DBHelper(this, null)
            bMore.visibility = if (db.hasFavorite()) View.VISIBLE else View.GONE
        } else {
            bMore.setBackgroundResource(R.drawable.i_tai)
            bMore.visibility = View.VISIBLE
        }
    }

    /**
     * Builds the server request URL for the current list. A "CateCon" row uses the id of
     * duLieuCateCon[selectedMenuObj.ix], so it needs Table4 data and carries no Lang. In the other
     * branch, before any reply with Table2 the URL has UserId and uid set to id_update; after one,
     * UserId is left out and uid is 0. Hot news adds IsTop=1. For hot news before Table2, the tail
     * reads "&Id=0&type=v7news&uid=<id_update>&CateId=<id_app>&IsTop=1&Lang=<code>".
     */
    fun createLink(id: Long): String {
        val cateName = getTypeOfNews()
        val diaChi: String
        val langCode = AppData.getLangCode(this)

        if (cateName == "CateCon") {
            diaChi = AppData.diaChiMayChu(this) + "key=" + AppData.getAccessKey() +
                    "&CateId=" + getString(R.string.id_app) +
                    "&Id=" + id + "&type=v7newscc" +
                    "&CateCon=" + (duLieuCateCon!!.getJSONObject(selectedMenuObj!!.ix)
                .getInt("id"))
        } else {
            diaChi = AppData.diaChiMayChu(this) + "key=" + AppData.getAccessKey() +
                    (if (daDungUid) "" else ("&UserId=" + AppData.getUserId(this))) +
                    "&Id=" + id +
                    "&type=v7news&uid=" + (if (daDungUid) 0 else getString(R.string.id_update)) +
                    "&CateId=" + getString(R.string.id_app) +
                    (if (cateName == getString(R.string.hot_news)) "&IsTop=1" else "") +
                    "&Lang=" + langCode
        }
        return diaChi
    }

    /**
     * Copies the rows into dsTin, attaches a fresh CellTin adapter and scrolls back to the top.
     */
    private fun reloadListViewTin(jaTin: ArrayList<ObjNews>) {
        if (dsTin == null) dsTin = ArrayList<ObjNews>()
        dsTin!!.clear()

        for (i in jaTin.indices) {
            dsTin!!.add(jaTin[i])
        }

        lvTin.setAdapter(CellTin())
        lvTin.setSelectionAfterHeaderView()
    }

    /**
     * Set after a reply containing Table2; from then on createLink leaves out the user id.
     */
    private var daDungUid: Boolean = false
    /**
     * Server-provided menu data from Table2 (More rows), Table4 CateCon (sub-categories) and
     * Table4 NgonNgu (languages). khoiTaoListMenu builds menu rows from it, and
     * selectedIsNotNewsCate and createLink index into it by ObjMenu.ix.
     */
    private var duLieuMenuMore: JSONArray? = null
    private var duLieuCateCon: JSONArray? = null
    private var duLieuNgonNgu: JSONArray? = null

    /**
     * Reloads the current list. Archived and favorite rows are read from the database on the spot
     * and the method returns. Any other list shows the loading panel and requests createLink(0),
     * and the reply fills the list and the server-side state.
     */
    private fun taiLaiTin() {
        lastReload = currentTimeSeconds()
        // Resets the static row state that CellTin keeps between adapters.
        CellTin.curId = 0
        val typeNews = getTypeOfNews()

        keoTaiLai.visibility = View.VISIBLE
        keoTaiLai.setEnabled(true)

        logEvent("Xem tin tuc", typeNews)
        bMore.visibility = View.VISIBLE

        if (typeNews == getString(R.string.archived)) {
            val db = DBHelper(this, null)
            val jaTin = db.getArchived()
            reloadListViewTin(jaTin)

            pDangTai.visibility = View.GONE
            keoTaiLai.setRefreshing(false)
            return
        } else if (typeNews == getString(R.string.favorite)) {
            val db = DBHelper(this, null)
            val jaTin = db.getFavorite()
            reloadListViewTin(jaTin)

            pDangTai.visibility = View.GONE
            keoTaiLai.setRefreshing(false)
            return
        }


        pDangTai.visibility = View.VISIBLE
        val diaChi = createLink(0)
        HttpUtil().get(this, diaChi, object : HttpUtil.TraVeHttp {
            override fun traVe(value: String?) {
                pDangTai.setVisibility(View.GONE)
                keoTaiLai.setRefreshing(false)

                // If the user switched to an offline list while the request was pending, the reply
                // is dropped so it cannot overwrite that list.
                if (isOffNews()) {
                    return
                } else if (value == null || value.length == 0) {
                    bMore.setVisibility(View.GONE)
                    keoTaiLai.setVisibility(View.GONE)
                    if (AppData.changeRootServer(this@MhHome)) {
                        taiLaiTin()
                    } else {
                        thongBao(
                            this@MhHome,
                            getString(R.string.app_name),
                            getString(R.string.cant_connect_server),
                            null
                        )
                    }
                    return
                }

                try {
                    val jo = JSONObject(value)

                    // Runs only until a parse succeeds. Both attempts use the same pattern with
                    // Locale.US, and when both fail serverDatetime stays 0, so the next reply
                    // tries again; demGio is stamped either way.
                    if (serverDatetime == 0L) {
                        val strDate = jo.getJSONArray("Table1").getJSONObject(0)
                            .getString("Column1")
                        val sdf = SimpleDateFormat(this@MhHome.getString(R.string.date_format), Locale.US)
                        var newsDate: Date?
                        try {
                            newsDate = sdf.parse(strDate)
                        } catch (e: ParseException) {
                            val sdf_format2 = SimpleDateFormat(this@MhHome.getString(R.string.date_format), Locale.US)
                            try {
                                newsDate = sdf_format2.parse(strDate)
                            } catch (e2: ParseException) {
                                serverDatetime = 0
                                newsDate = null
                            }
                        }
                        if (newsDate != null) {
                            val c = Calendar.getInstance()
                            c.setTime(newsDate)
                            serverDatetime = c.getTimeInMillis()
                        }

                        demGio = System.currentTimeMillis()
                    }

                    // Update and settings data are handled before the list. A JSONException from
                    // checkUpdateApp lands in the catch below and skips the rest of this reply,
                    // the list included.
                    if (jo.has("Table3")) {
                        val jaUpdate = jo.getJSONArray("Table3")
                        checkUpdateApp(jaUpdate)
                    }

                    val jaTin = AppData.jaNewsToList(jo.getJSONArray("Table"))
                    reloadListViewTin(jaTin)

                    Log.v("tvddd", "tai lai tin daDungUid " + daDungUid)

                    // Stored for khoiTaoListMenu; the menu only shows it the next time it is
                    // rebuilt.
                    if (jo.has("Table2")) {
                        daDungUid = true

                        duLieuMenuMore = jo.getJSONArray("Table2")
                    }

                    // The first row of Table4 carries CateCon and NgonNgu as JSON arrays encoded
                    // in strings. A field that is present but fails to parse sets the stored array
                    // to null, which removes those menu rows; a field that is absent or null keeps
                    // the earlier data.
                    if (jo.has("Table4")) {
                        val jaMenuCon = jo.getJSONArray("Table4")
                        val joMenuCon = jaMenuCon.getJSONObject(0)

                        if (joMenuCon.has("CateCon") && !joMenuCon.isNull("CateCon")) {
                            var joJaStr: JSONArray? = null
                            try {
                                joJaStr = JSONArray(joMenuCon.getString("CateCon"))
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                            duLieuCateCon = joJaStr
                        }

                        if (joMenuCon.has("NgonNgu") && !joMenuCon.isNull("NgonNgu")) {
                            var joJaStr: JSONArray? = null
                            try {
                                joJaStr = JSONArray(joMenuCon.getString("NgonNgu"))
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                            duLieuNgonNgu = joJaStr
                        }
                    }
                } catch (e1: NullPointerException) {
                    e1.printStackTrace()
                } catch (e1: JSONException) {
                    e1.printStackTrace()
                }
            }
        })
    }

    /**
     * The first call needs a non-empty dsTin and ad consent. It creates adsTool, requests a native
     * ad into saveViewAds plus an interstitial and a banner, then shows the guide 500 ms later.
     * Later calls request a new native ad only when CellTin.currentTimeAdapter has changed since
     * the last one loaded; otherwise they move the existing ad view into the current saveViewAds.
     * dsTin must already be set.
     */
    private fun loadAds() {
        if (saveViewAds != null) {
            if (adsTool == null) {
                if (dsTin!!.size > 0 && GoogleMobileAdsConsentManager.canRequestAds()) {
                    adsTool = AdsTool()
                    adsTool!!.taiQcGoc(
                        this,
                        saveViewAds!!,
                        getString(R.string.qc_na),
                        object :
                            AdsTool.BlockAdsInterstitial {
                            override fun goiLai(daHienTs: Boolean) {
                                saveViewAds!!.visibility = View.VISIBLE
                                currentTimeAdapter = CellTin.currentTimeAdapter
                            }
                        })
                    adsTool!!.loadAdsInterstitial(this, getString(R.string.qc_tg))

                    val adsBannerView = findViewById<RelativeLayout>(R.id.adsBannerView)
                    adsTool!!.loadAdsBanner(this, adsBannerView, getString(R.string.qc_bn))

                    try {
                        Handler(Looper.getMainLooper()).postDelayed({
                            showGuideHome()
                        }, 500)
                    } catch (ignored: Exception) {
                    }
                }
            } else {
                if (currentTimeAdapter != CellTin.currentTimeAdapter) {
                    adsTool!!.taiQcGoc(
                        this,
                        saveViewAds!!,
                        getString(R.string.qc_na),
                        object :
                            AdsTool.BlockAdsInterstitial {
                            override fun goiLai(daHienTs: Boolean) {
                                saveViewAds!!.visibility = View.VISIBLE
                                currentTimeAdapter = CellTin.currentTimeAdapter
                            }
                        })
                } else {
                    adsTool!!.changeViewAdsNative(saveViewAds!!)
                }
            }
        }
    }

    /**
     * The first call creates the consent manager and gathers consent, loading ads in its callback.
     * Every call then also checks canRequestAds directly, so loadAds can run twice; whichever run
     * comes second finds adsTool set and takes loadAds' reuse path.
     */
    fun loadAdsTool() {
        if (googleMobileAdsConsentManager == null) {
            googleMobileAdsConsentManager =
                GoogleMobileAdsConsentManager.getInstance(applicationContext)
            googleMobileAdsConsentManager!!.gatherConsent(this) { consentError: FormError? ->
                if (consentError != null) {
                    Log.d("tvddd", consentError.getErrorCode().toString() + ": " + consentError.getMessage())
                }

                if (googleMobileAdsConsentManager!!.canRequestAds) {
                    loadAds()
                }
            }
        }
        if (googleMobileAdsConsentManager!!.canRequestAds) {
            loadAds()
        }
    }

    /**
     * Skipped when AppData.getGuideHome returns true. Otherwise it chains two popups: the one on
     * bMenu opens only after the one on bMore returns, whatever was chosen.
     */
    private fun showGuideHome() {
        if (AppData.getGuideHome(this)) return

        showPopupMenu(
            this,
            bMore,
            arrayOf("Archive news to read when you are offline", "Close"),
            object : PopupMenu.TraVe {
                override fun ketQua(title: String) {
                    showPopupMenu(
                        this@MhHome,
                        bMenu,
                        arrayOf(
                            "Latest News, Hot News, Archived Articles, Favorites, and more...",
                            "Close"
                        ),
                        object : PopupMenu.TraVe {
                            override fun ketQua(title: String) {
                            }
                        })
                }
            })
    }

    /**
     * Copies the settings object into AdsTool's static flags and the companion fields. showAds,
     * countFull and countGoc are optional. The other keys are required, and a missing one throws
     * JSONException, which leaves the fields after it unchanged.
     */
    private fun loadCustomApp(customStr: String) {
        val jObj = JSONObject(customStr)

        if (jObj.has("showAds")) {
            AdsTool.showAds = jObj.getBoolean("showAds")
        }
        AdsTool.firstFull = jObj.getBoolean("isFirstFull")
        AdsTool.showBanner = jObj.getBoolean("showBanner")
        AdsTool.randomFull = jObj.getInt("randomFull")
        AdsTool.showFull = jObj.getBoolean("showFull")

        AdsTool.showGoc = jObj.getBoolean("showGoc")
        AdsTool.soLanMoApp = CheckRateApp.laySoLan(applicationContext)

        if (jObj.has("countFull")) {
            AdsTool.countFull = jObj.getInt("countFull")
        }
        if (jObj.has("countGoc")) {
            AdsTool.countGoc = jObj.getInt("countGoc")
        }

        val jaScript = jObj.getJSONArray("scriptCont")
        scriptCont = AppData.jaToAl(jaScript)

        readType = jObj.getInt("readType")
        linkRead = jObj.getString("linkRead")
    }

    /**
     * Reads only the first row. readType is set from ReadType, then overwritten by the readType
     * inside ScriptCont, because loadCustomApp runs afterwards.
     */
    private fun checkUpdateApp(jaUpdate: JSONArray) {
        if (jaUpdate.length() > 0) {
            val joUpdate = jaUpdate.getJSONObject(0)
            val codeVersion = joUpdate.getLong("CodeVersion")
            val packageNew = joUpdate.getString("PackageNew")
            val packageAds = joUpdate.getString("PackageAds")
            readType = joUpdate.getInt("ReadType")
            val scriptCont = joUpdate.getString("ScriptCont")
            loadCustomApp(scriptCont)

            // Both package fields have the form "<package>!d!<message>"
            if (packageNew.trim { it <= ' ' }.length > 0) {
                val parts = packageNew.split("!d!").toTypedArray()
                val packageName = parts[0]
                val noiDung = if (parts.size > 1) parts[1] else ("We developed a new " + getString(
                    R.string.app_name
                ) + " app. Please install it!")

                if (!daCaiDat(this, packageName)) {
                    val title = getString(R.string.app_name)
                    thongBao(
                        this,
                        title,
                        noiDung
                    ) { _, _ -> denChPlay(this, packageName) }
                } else {
                    moUngDung(this, packageName)
                }
                return
            } else if (packageAds.trim { it <= ' ' }.length > 0) {
                val parts = packageAds.split("!d!").toTypedArray()
                if (parts.size == 2) {
                    val noiDung = parts[1]
                    val packageName = parts[0]

                    if (!daCaiDat(this, packageName)) {
                        val title = getString(R.string.app_name)
                        alertConfirm(
                            this,
                            title,
                            noiDung
                        ) { _, _ ->
                            denChPlay(
                                this,
                                packageName
                            )
                        }
                        return
                    }
                }
            }

            try {
                // Here packageName is the activity's own package, since the local vals of that
                // name are scoped to the branches above.
                val pInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) packageManager.getPackageInfo(
                    packageName,
                    PackageManager.PackageInfoFlags.of(0)
                ) else packageManager.getPackageInfo(packageName, 0)
                val versionCode: Long =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pInfo.getLongVersionCode() else pInfo.versionCode.toLong()
                // An installed version code below the server's CodeVersion asks the user to
                // update: installed 12 against CodeVersion 15 prompts, 15 against 15 does not.
                if (versionCode < codeVersion) {
                    val title = getString(R.string.app_name)
                    val noiDung = getString(R.string.ask_update)
                    alertConfirm(
                        this, title, noiDung
                    ) { _, _ -> denChPlay(this, packageName) }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
        }
    }

    private fun loadControls() {
        // Pulling to refresh and the reload button both rerun taiLaiTin for the current selection.
        keoTaiLai.setOnRefreshListener { taiLaiTin() }

        bMenu.setOnClickListener { showMenu() }

        vMenu.setOnClickListener { anMenu() }

        val btnReload = findViewById<Button>(R.id.btnReload)
        btnReload.setOnClickListener { taiLaiTin() }

        // bMore has three roles, tried in this order: cancel a running download, clear the
        // archived or favorite list after confirmation, or offer how many rows to archive.
        bMore.setOnClickListener {
            val cateName = getTypeOfNews()

            if (isDownloading()) {
                // Nulling dsDown is what stops the chain; a pending reply then ends in taiTin's
                // finishing branch.
                viTriDangTai = -1
                dsDown!!.clear()
                dsDown = null
                taiBtnMore()
                logEvent("BtnMore", "Cancel download news")
            } else if (cateName == getString(R.string.archived)) {
                alertConfirm(
                    this, getString(R.string.app_name),
                    getString(R.string.ask_remove_down)
                ) { _, _ ->
                    val db = DBHelper(this, null)
                    db.deleteAllArchive()

                    // The type is checked again, since the dialog can be confirmed after the user
                    // switched lists.
                    if (getTypeOfNews() == getString(R.string.archived)) {
                        taiLaiTin()
                    }
                    taiBtnMore()
                    logEvent("BtnMore", "remove archived")
                }
            } else if (cateName == getString(R.string.favorite)) {
                alertConfirm(
                    this, getString(R.string.app_name),
                    getString(R.string.ask_remove_favorite)
                ) { _, _ ->
                    val db = DBHelper(this, null)
                    db.deleteAllFavorite()

                    if (getTypeOfNews() == getString(R.string.favorite)) {
                        taiLaiTin()
                    }
                    taiBtnMore()
                    logEvent("BtnMore", "remove favorite")
                }
            } else if (dsTin != null) {
                // Options depend on list size. 20 rows offer only "Archive top 20 news". 45 rows
                // offer 30 and 45. 80 rows offer 30, 60 and 80. 120 rows offer 30, 60 and 100.
                // Exactly 30 rows offer only "Archive top 30 news".
                val opts = ArrayList<String>()
                if (dsTin!!.size > 30) {
                    opts.add("Archive top 30 news")
                    if (dsTin!!.size > 60) {
                        opts.add("Archive top 60 news")
                        if (dsTin!!.size > 100) {
                            opts.add("Archive top 100 news")
                        } else {
                            opts.add("Archive top " + dsTin!!.size + " news")
                        }
                    } else {
                        opts.add("Archive top " + dsTin!!.size + " news")
                    }
                } else {
                    opts.add("Archive top " + dsTin!!.size + " news")
                }
                showPopupMenu(
                    this, bMore, opts.toTypedArray(),
                    object : PopupMenu.TraVe {
                        override fun ketQua(title: String) {
                            // An empty title is ignored and starts nothing.
                            if (title == "") return

                            if (dsTin != null && dsTin!!.size > 0) {
                                logEvent("BtnMore", "download news")
                                dsDown = ArrayList<ObjNews>()
                                // The queue is a copy, so later reloads of dsTin do not change a
                                // running download.
                                dsDown!!.addAll(dsTin!!)

                                // The count is parsed back out of the option text, so that wording
                                // must match the strings built above; any other title makes toInt
                                // throw.
                                val sl = title.replace("Archive top ", "").replace(" news", "")
                                    .toInt()

                                // XoaTinDeTai receives the archived rows and the queue; its result
                                // is cut down to the chosen count before the walk starts at index
                                // 0.
                                XoaTinDeTai(
                                    DBHelper(this@MhHome, null).getArchived(),
                                    dsDown!!,
                                    object : XoaTinDeTai.TraVeTin {
                                        override fun traVe(mangMoi: ArrayList<ObjNews>) {
                                            dsDown = mangMoi
                                            while (dsDown!!.size > sl) {
                                                dsDown!!.removeAt(dsDown!!.size - 1)
                                            }
                                            viTriDangTai = 0
                                            tinDaBiLoai = sl - dsDown!!.size
                                            taiTin()
                                        }
                                    })
                            }

                            // This runs right after the filter is started; taiTin refreshes the
                            // button again once the walk begins.
                            taiBtnMore()
                        }
                    })
            }
        }

        val btnCloseRate = findViewById<Button>(R.id.btnCloseRate)
        btnCloseRate.setOnClickListener {
            findViewById<RelativeLayout>(R.id.rateView).setVisibility(
                View.GONE
            )
        }

        val btnConfirmRate = findViewById<Button>(R.id.btnConfirmRate)
        btnConfirmRate.setOnClickListener {
            findViewById<RelativeLayout>(R.id.rateView).setVisibility(
                View.GONE
            )
            confirmRate()
        }


        val ratingBar = findViewById<RatingBar>(R.id.ratingBar)
        // Confirm stays disabled until at least one star is set; rateApp resets the bar to 0 and
        // disables it each time it is shown.
        ratingBar.setOnRatingBarChangeListener { ratingBar1, _, _ ->
            if (ratingBar1.rating > 0.1) {
                btnConfirmRate.setEnabled(true)
            }
        }
    }

    private fun confirmRate() {
        val ratingBar = findViewById<RatingBar>(R.id.ratingBar)
        // Four stars or more offers the store page; fewer stars offer the feedback email instead.
        if (ratingBar.rating > 3.95) {
            alertConfirm2(
                this, getString(R.string.thank_for_support),
                getString(R.string.rating_dialog_store_message),
                getString(R.string.rate_now),
                getString(R.string.later)
            ) { _, _ -> denChPlay(this, packageName) }
        } else {
            alertConfirm2(
                this, getString(R.string.thank_for_support),
                getString(R.string.rating_dialog_feedback_mail_message),
                getString(R.string.send),
                getString(R.string.later)
            ) { _, _ -> feedbackEmail(this) }
        }
    }

    /**
     * Empties menuData and attaches a new CellMenu before hiding the menu; selectedMenu reads its
     * row before calling this.
     */
    private fun anMenu() {
        menuData = ArrayList<ObjMenu>()
        listMenu.setAdapter(CellMenu())
        vMenu.setVisibility(View.INVISIBLE)
    }

    /**
     * Rebuilds the rows from scratch in this order: latest, hot and the default toggle; the
     * languages; archived and favorite when the database has any; rate, share and contact, plus
     * privacy when required; the More rows; and the sub-category rows. last follows the newest
     * row, so each group's bottom spacing moves onto whichever row ends up closing the group.
     */
    private fun khoiTaoListMenu() {
        if (menuData == null) menuData = ArrayList<ObjMenu>()
        menuData!!.clear()

        val fst = addMenuItem(
            getString(R.string.latest_news),
            getString(R.string.latest_news),
            R.drawable.menu_latest,
            0
        )
        fst.isSpaceTop = true

        addMenuItem(
            getString(R.string.hot_news),
            getString(R.string.hot_news),
            R.drawable.menu_hot,
            0
        )

        var last: ObjMenu
        if (AppData.defaultNewsIsLatest(this)) {
            last = addMenuItem(
                getString(R.string.set_hot_default),
                getString(R.string.set_hot_default),
                R.drawable.menu_setting,
                0
            )
        } else {
            last = addMenuItem(
                getString(R.string.set_latest_default),
                getString(R.string.set_latest_default),
                R.drawable.menu_setting,
                0
            )
        }

        // Each language row has type "Lang" and its array index as ix, and the current language is
        // marked with " *".
        if (duLieuNgonNgu != null && duLieuNgonNgu!!.length() > 0) {
            try {
                for (i in 0..<duLieuNgonNgu!!.length()) {
                    val joNgonNgu = duLieuNgonNgu!!.getJSONObject(i)
                    last = addMenuItem(
                        joNgonNgu.getString("Ten") + (if (AppData.getLangCode(this) == joNgonNgu.getString(
                                "id"
                            )
                        ) " *" else ""), "Lang", R.drawable.menu_lang, i
                    )
                }
            } catch (e: NullPointerException) {
                e.printStackTrace()
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        last.isSpaceBottom = true
        val db = DBHelper(this, null)
        if (db.hasArchived()) {
            last.isSpaceBottom = false
            last = addMenuItem(
                getString(R.string.archived),
                getString(R.string.archived),
                R.drawable.menu_archived,
                0
            )
            last.isSpaceBottom = true
        }

        if (db.hasFavorite()) {
            last.isSpaceBottom = false
            last = addMenuItem(
                getString(R.string.favorite),
                getString(R.string.favorite),
                R.drawable.menu_favo,
                0
            )
            last.isSpaceBottom = true
        }


        last = addMenuItem(
            getString(R.string.rate_app),
            getString(R.string.rate_app),
            R.drawable.menu_rate,
            0
        )
        last.isSpaceTop = true
        last.isBorderTop = true

        addMenuItem(
            getString(R.string.share_app),
            getString(R.string.share_app),
            R.drawable.menu_share,
            0
        )

        last = addMenuItem(
            getString(R.string.contact_us),
            getString(R.string.contact_us),
            R.drawable.menu_contact,
            0
        )

        // The privacy row appears only after loadAdsTool has created the manager and it reports
        // that privacy options are required.
        if (googleMobileAdsConsentManager != null) {
            if (googleMobileAdsConsentManager!!.isPrivacyOptionsRequired) {
                last = addMenuItem(
                    getString(R.string.privacy_settings),
                    getString(R.string.privacy_settings),
                    R.drawable.menu_privacy,
                    0
                )
            }
        }
        last.isSpaceBottom = true

        // More rows use their array index as ix; the first one opens the group with a border and
        // spacing, and the last one closes it.
        if (duLieuMenuMore != null) {
            try {
                for (i in 0..<duLieuMenuMore!!.length()) {
                    val joMore = duLieuMenuMore!!.getJSONObject(i)
                    val menuName = joMore.getString("Ten")
                    last = addMenuItem(menuName, "More", R.drawable.menu_folder, i)
                    if (i == 0) {
                        last.isBorderTop = true
                        last.isSpaceTop = true
                    }
                    if (i == duLieuMenuMore!!.length() - 1) {
                        last.isSpaceBottom = true
                    }
                }
            } catch (e: NullPointerException) {
                e.printStackTrace()
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        last.isBorderBottom = true

        // Sub-category rows are indented by their depth relative to the shallowest one: lv values
        // 1, 2 and 3 with min 1 give margins 0, 20 and 40.
        if (duLieuCateCon != null && duLieuCateCon!!.length() > 0) {
            try {
                var min = duLieuCateCon!!.getJSONObject(0).getInt("lv")

                for (i in 0..<duLieuCateCon!!.length()) {
                    if (duLieuCateCon!!.getJSONObject(i).getInt("lv") < min) {
                        min = duLieuCateCon!!.getJSONObject(i).getInt("lv")
                    }
                }

                for (i in 0..<duLieuCateCon!!.length()) {
                    val joCateCon = duLieuCateCon!!.getJSONObject(i)
                    val lv = joCateCon.getInt("lv")
                    val ten = joCateCon.getString("ten")
                    last = addMenuItem(
                        ten.trim { it <= ' ' }, "CateCon", R.drawable.menu_news, i,
                        (lv - min) * 20
                    )
                    last.isBorderTop = true
                }
            } catch (e: NullPointerException) {
                e.printStackTrace()
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Appends a row, creating menuData first if needed, and returns it so callers can set its
     * spacing flags.
     */
    private fun addMenuItem(
        title: String?,
        type: String?,
        resID: Int,
        ix: Int,
        leftMargin: Int = 0
    ): ObjMenu {
        if (menuData == null) menuData = ArrayList<ObjMenu>()
        val menu = ObjMenu(title, type, resID, ix, leftMargin)
        menuData!!.add(menu)
        return menu
    }

    /**
     * Each opening rebuilds the menu, so server data and database changes since the last opening
     * show up.
     */
    private fun showMenu() {
        menuData = ArrayList<ObjMenu>()
        listMenu.setAdapter(CellMenu())

        khoiTaoListMenu()
        listMenu.setAdapter(CellMenu())
        vMenu.setVisibility(View.VISIBLE)
    }

    /**
     * Marks the app as rated as soon as the prompt is shown, whether or not the user confirms.
     */
    private fun rateApp() {
        findViewById<RelativeLayout>(R.id.rateView).setVisibility(View.VISIBLE)
        val ratingBar = findViewById<RatingBar>(R.id.ratingBar)
        ratingBar.rating = 0f

        CheckRateApp.setRatedApp(this)
        findViewById<Button>(R.id.btnConfirmRate).isEnabled = false
    }

    private fun goToContact() {
        val intent = Intent(this, MhContact::class.java)
        startActivity(intent)
    }

    private fun shareApp() {
        shareText(this, "https://play.google.com/store/apps/details?id=$packageName")
    }

    /**
     * Returns true when the row is an action rather than a news list. Language, More and
     * sub-category rows read their JSON through selectedMenuObj.ix, which is valid only for the
     * menu they were built from.
     */
    private fun selectedIsNotNewsCate(typeNews: String): Boolean {
        if (typeNews == getString(R.string.contact_us)) {
            goToContact()
            return true
        } else if (typeNews == getString(R.string.rate_app)) {
            rateApp()
            return true
        } else if (typeNews == getString(R.string.share_app)) {
            shareApp()
            return true
        } else if (typeNews == getString(R.string.set_hot_default)) {
            AppData.setHotNewsAsDefault(this)
            Toast.makeText(this, getString(R.string.saved), Toast.LENGTH_SHORT).show()
            return true
        } else if (typeNews == getString(R.string.set_latest_default)) {
            AppData.setLatestAsDefault(this)
            Toast.makeText(this, getString(R.string.saved), Toast.LENGTH_SHORT).show()
            return true
        } else if (typeNews == "Lang") {
            val joNgonNgu = duLieuNgonNgu!!.getJSONObject(selectedMenuObj!!.ix)
            AppData.setLangCode(this, joNgonNgu.getString("id"))
            Toast.makeText(this, getString(R.string.saved), Toast.LENGTH_SHORT).show()
            return true
        } else if (typeNews == "More") {
            val dt = duLieuMenuMore!!.getJSONObject(selectedMenuObj!!.ix)
            val menuName = dt.getString("Ten")
            logEvent("Chon More Menu", menuName)

            // When ads are set up, the page opens from the interstitial's callback; otherwise it
            // opens at once.
            if (adsTool != null) {
                adsTool!!.showAdsInterstitial(object :
                    AdsTool.BlockAdsInterstitial {
                    override fun goiLai(daHienTs: Boolean) {
                        moMoreMenu(dt)
                    }
                })
            } else {
                moMoreMenu(dt)
            }
            return true
        } else if (typeNews == getString(R.string.privacy_settings)) {
            googleMobileAdsConsentManager!!.showPrivacyOptionsForm(this) { formError: FormError? ->
                if (formError != null) {
                    Toast.makeText(
                        this,
                        formError.getMessage(),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            return true
        }
        return false
    }

    /**
     * tv's string form holds the row index. For an action row, the previous selection is restored
     * and nothing reloads, except after a language change while latest or hot news is shown, since
     * only those requests carry Lang.
     */
    fun selectedMenu(tv: Any) {
        val backupMenu = selectedMenuObj

        val ix = tv.toString().toInt()
        selectedMenuObj = menuData!!.get(ix)

        var typeNews = getTypeOfNews()
        anMenu()

        if (selectedIsNotNewsCate(typeNews)) {
            selectedMenuObj = backupMenu
            if (typeNews != "Lang") return
            if (selectedMenuObj!!.type != getString(R.string.latest_news)
                && selectedMenuObj!!.type != getString(R.string.hot_news)
            ) return
        }

        taiLaiTin()
        loadTitle()
    }

    /**
     * The ngang flag picks which web screen opens; both get the same Data URL, built from the
     * row's Id and the access key, and the row name as Type.
     */
    private fun moMoreMenu(dt: JSONObject) {
        val ngang = dt.getBoolean("ngang")
        if (ngang) {
            val intent = Intent(this, MhWebNgang::class.java)
            intent.putExtra(
                "Data",
                AppData.dcDataCate(this) + dt.getLong("Id") + "&key=" + AppData.getAccessKey()
            )
            intent.putExtra("Type", dt.getString("Ten"))
            startActivity(intent)
        } else {
            val intent = Intent(this, MhWebDoc::class.java)
            intent.putExtra(
                "Data",
                AppData.dcDataCate(this) + dt.getLong("Id") + "&key=" + AppData.getAccessKey()
            )
            intent.putExtra("Type", dt.getString("Ten"))
            startActivity(intent)
        }
    }

    fun logEvent(ten: String, prop: String) {
    }

    /**
     * Static state shared with other screens. shared and scriptCont are lateinit, so reading them
     * before onCreate or loadCustomApp has set them throws. readType and linkRead keep their
     * defaults until a server reply provides settings.
     */
    companion object {
        var readType: Int = 0
        lateinit var scriptCont: ArrayList<JSONObject>
        private lateinit var shared: MhHome

        fun currentActivity(): MhHome {
            return shared
        }

        var linkRead: String = ""
    }
}
