/*
 * Binds the home activity's shared news list dsTin into rows of R.layout.view_tin and handles taps
 * on them. getView fills in the title, source host, relative age, summary and image, and grays
 * rows that DBHelper marks as read. When the last row of an online list is drawn, it fetches the
 * next page and appends it to the same list. Tapping the image stores the item in selectedNews,
 * may show an interstitial, then docTin opens MhWebDoc; the delete button removes the item from
 * the archive or favorites table and from the list. All state is read through
 * MhHome.currentActivity(), so an activity must be current whenever the adapter is built or used.
 */
package com.lorrolin.barcafcnews247

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.Picasso
import java.net.URI
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONException
import org.json.JSONObject

/**
 * The adapter is given dsTin itself, so items appended to or removed from that list appear after
 * notifyDataSetChanged; the list must be non-null at construction or the !! throws.
 */
class CellTin : ArrayAdapter<ObjNews>(MhHome.currentActivity(), R.layout.view_tin, MhHome.currentActivity().dsTin!!) {

    init {
        currentTimeAdapter = System.currentTimeMillis()
    }


    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        var convertView = convertView

        // One DBHelper is created lazily and kept in the companion, shared by every instance of
        // this adapter.
        if (dbHelper == null) {
            dbHelper = DBHelper(MhHome.currentActivity(), null)
        }

        // Listeners are attached only when a row is inflated; recycled rows keep them and read the
        // current position from the view tags set on each bind.
        if (convertView == null) {
            val inflater = MhHome.currentActivity().layoutInflater
            convertView = inflater.inflate(R.layout.view_tin, parent, false)

            convertView!!.findViewById<View>(R.id.vImg).setOnClickListener { v ->
                val index = Integer.parseInt(v.tag.toString())

                // Guards against a tag pointing past the end after the list shrank, for example
                // after a delete.
                if (index >= MhHome.currentActivity().dsTin!!.size) {
                    return@setOnClickListener
                }

                // selectedNews must be set before showAdsAndDocTin, which reads it directly and
                // again inside the ad callback.
                selectedNews = MhHome.currentActivity().dsTin!![index]

                showAdsAndDocTin()
            }

            convertView.findViewById<View>(R.id.bXoa).setOnClickListener { v ->
                val index = Integer.parseInt(v.tag.toString())
                if (index >= MhHome.currentActivity().dsTin!!.size) {
                    return@setOnClickListener
                }

                xoaTin(MhHome.currentActivity().dsTin!![index])
            }
        }

        // Tags are rewritten on every bind, so a recycled row's click handlers act on the item it
        // now shows, not the one it was created for.
        convertView.findViewById<View>(R.id.vImg).tag = position
        convertView.tag = position
        val bXoa = convertView.findViewById<Button>(R.id.bXoa)
        // The delete button appears only while an offline list (isOffNews) is shown.
        bXoa.visibility = if (MhHome.currentActivity().isOffNews()) View.VISIBLE else View.GONE
        bXoa.tag = position

        if (position >= MhHome.currentActivity().dsTin!!.size) return convertView

        val objNews = MhHome.currentActivity().dsTin!![position]

        // The row at position 2 hosts the ad: its viewAd container is handed to the activity, and
        // loadAdsTool runs each time that row is bound.
        if (position == 2) {
            MhHome.currentActivity().saveViewAds = convertView.findViewById(R.id.viewAd)
            MhHome.currentActivity().loadAdsTool()
        }

        val lblTitle = convertView.findViewById<TextView>(R.id.lblTitle)
        try {
            // The flags overload exists from API 24; older releases only offer the one-argument
            // form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                lblTitle.text = Html.fromHtml(objNews.title, Html.FROM_HTML_MODE_LEGACY)
            } else {
                lblTitle.text = Html.fromHtml(objNews.title)
            }

            // Read items get a gray title and time, unread items black.
            val isRead = dbHelper!!.isRead(objNews.id)
            if (isRead) {
                lblTitle.setTextColor(Color.parseColor("#555555"))
            } else {
                lblTitle.setTextColor(Color.BLACK)
            }

            var memo = objNews.memo.trim()
            val domain = getDomainName(objNews.link)

            val lblTime = convertView.findViewById<TextView>(R.id.lblTime)
            if (isRead) {
                lblTime.setTextColor(Color.parseColor("#555555"))
            } else {
                lblTime.setTextColor(Color.BLACK)
            }
            lblTime.text = if (domain.length > 0) domain + " - " + layGio(objNews.date) else layGio(objNews.date)
            // Summaries shorter than five characters after trimming are shown blank.
            memo = if (memo.length < 5) "" else memo
            convertView.findViewById<TextView>(R.id.lblDes).text = memo

            // The image address is built from the server root and the item id; the same mipmap is
            // shown while loading and on failure.
            val imgLoc = AppData.rootServer(MhHome.currentActivity()) + "/nimgs/" + objNews.id + ".jpeg"
            val img = convertView.findViewById<ImageView>(R.id.img)
            Picasso.get().load(imgLoc)
                .error(R.mipmap.lunch)
                .placeholder(R.mipmap.lunch)
                .into(img)

            // Load the next page once the last item of an online list is shown
            if (position == MhHome.currentActivity().dsTin!!.size - 1 && !MhHome.currentActivity().isOffNews()) {
                // The next page is keyed by the last item's id. curId blocks a second request for
                // the same id while the row is redrawn, and stays set after a successful response
                // so the same page is not fetched twice.
                val pos = objNews.id

                val url = MhHome.currentActivity().createLink(pos)
                if (pos != curId) {
                    curId = pos
                    MhHome.currentActivity().pDangTai.visibility = View.VISIBLE

                    HttpUtil().get(MhHome.currentActivity(), url, object : HttpUtil.TraVeHttp {
                        override fun traVe(json: String?) {
                            MhHome.currentActivity().pDangTai.visibility = View.GONE

                            // A null or empty response hides the progress indicator, adds nothing
                            // and lets the page be requested again when the last row is next shown.
                            if (json == null || json.length == 0) {
                                curId = 0
                                return
                            }


                            try {
                                val js = JSONObject(json)
                                val ja = js.getJSONArray("Table")
                                // Each entry of the "Table" array becomes an ObjNews appended to
                                // dsTin; the list is refreshed only when at least one arrived.
                                val news = AppData.jaToAl(ja)
                                for (jo in news) {
                                    MhHome.currentActivity().dsTin!!.add(ObjNews(jo))
                                }

                                if (news.size > 0) {
                                    (MhHome.currentActivity().lvTin.adapter as CellTin).notifyDataSetChanged()
                                }
                            } catch (e: NullPointerException) {
                                e.printStackTrace()
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                    })
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return convertView
    }

    private fun getDomainName(url: String): String {
        try {
            val uri = URI(url.toLowerCase(Locale.getDefault()))
            var dom = uri.host
            if (dom.startsWith("www.")) dom = dom.substring(4)
            return dom
        } catch (ex: Exception) {
            return ""
        }

    }

    /**
     * The reading mode starts from MhHome.readType, becomes 2 when the item has no content and is
     * forced to 0 in the archived list. Only mode 0 with an AdsTool present shows an interstitial,
     * and docTin runs from its callback whether or not the ad appeared.
     */
    private fun showAdsAndDocTin() {
        var typeRead = MhHome.readType
        if (!selectedNews.hasCont) typeRead = 2
        if (MhHome.currentActivity().getTypeOfNews() == MhHome.currentActivity().getString(R.string.archived))
            typeRead = 0

        val adsTool = MhHome.currentActivity().adsTool
        if (adsTool != null && typeRead == 0) {
            adsTool.showAdsInterstitial(object : AdsTool.BlockAdsInterstitial {
                override fun goiLai(daHienTs: Boolean) {
                    docTin()
                }
            })
        } else docTin()
    }

    /**
     * Recomputes the mode: here an item without content drops to 2 only when readType was 0, and
     * the archived list again forces 0.
     */
    private fun docTin() {
        var typeRead = MhHome.readType
        if (!selectedNews.hasCont && typeRead == 0) typeRead = 2
        if (MhHome.currentActivity().getTypeOfNews() == MhHome.currentActivity().getString(R.string.archived))
            typeRead = 0


        MhHome.currentActivity().logEvent("Doc tin", "" + selectedNews.id)

        // Mode 0 passes the item's whole JSON to MhWebDoc as "News"; any other mode passes only
        // its link as "View Source News", with CanShowAds false.
        if (typeRead == 0) {
            val intent = Intent(MhHome.currentActivity(), MhWebDoc::class.java)
            intent.putExtra("Data", selectedNews.jsonObject.toString())
            intent.putExtra("Type", "News")
            MhHome.currentActivity().startActivity(intent)
        } else {
            val intent = Intent(MhHome.currentActivity(), MhWebDoc::class.java)
            intent.putExtra("Data", selectedNews.link)
            intent.putExtra("Type", "View Source News")
            intent.putExtra("CanShowAds", false)
            MhHome.currentActivity().startActivity(intent)
        }


    }

    /**
     * Parses the date with the R.string.date_format pattern in the US locale and returns its age
     * in English; input that cannot be parsed gives an empty string.
     */
    private fun layGio(dtStart: String): String {
        val sdf = SimpleDateFormat(MhHome.currentActivity().getString(R.string.date_format), Locale.US)
        var date: Date
        try {
            date = sdf.parse(dtStart)
        } catch (e: ParseException) {
            val sdf2 = SimpleDateFormat(MhHome.currentActivity().getString(R.string.date_format), Locale.US)
            try {
                date = sdf2.parse(dtStart)
            } catch (e1: ParseException) {
                return ""
            }

        }

        val c = Calendar.getInstance()
        c.time = date

        var et: Long

        // With a server clock, "now" is serverDatetime plus the device time elapsed since demGio;
        // otherwise the device clock is used directly.
        if (MhHome.currentActivity().serverDatetime > 0) {
            et = (System.currentTimeMillis() - MhHome.currentActivity().demGio + MhHome.currentActivity().serverDatetime - c.timeInMillis) / 1000
        } else {
            // rawOffset is in milliseconds and integer division keeps whole hours, so a +5:30 zone
            // adds 5 hours.
            c.add(Calendar.HOUR_OF_DAY, TimeZone.getDefault().rawOffset / (3600 * 1000))
            et = (System.currentTimeMillis() - c.timeInMillis) / 1000
        }
        // Ages are in seconds: 45 gives "Just now", 90 gives "1 minute ago", 7200 gives "2 hours
        // ago" and 200000 gives "2 days ago"; a negative age also reads "Just now".
        if (et < 60) return "Just now"
        if (et < 60 * 60) {
            val min = et / 60
            return "$min " + (if (min == 1L) "minute" else "minutes") + " ago"
        }
        if (et < 24 * 60 * 60) {
            val hour = et / 3600
            return "$hour " + (if (hour == 1L) "hour" else "hours") + " ago"
        }
        val day = et / (3600 * 24)
        return "$day " + (if (day == 1L) "day" else "days") + " ago"
    }

    /**
     * Deletes from the archive table when the archived list is shown and from favorites otherwise,
     * then drops the item from dsTin and the adapter and refreshes the ListView.
     */
    private fun xoaTin(objNews: ObjNews) {
        try {
            if (MhHome.currentActivity().getTypeOfNews() == MhHome.currentActivity().getString(R.string.archived)) {
                DBHelper(MhHome.currentActivity(), null).deleteArchive(objNews.id)
            } else {
                DBHelper(MhHome.currentActivity(), null).deleteFavorite(objNews.id)
            }
            MhHome.currentActivity().dsTin!!.remove(objNews)

            val lvTin = MhHome.currentActivity().lvTin
            (lvTin.adapter as CellTin).remove(objNews)
            (lvTin.adapter as CellTin).notifyDataSetChanged()
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    companion object {

        /**
         * Id of the last item a next page was requested after; 0 means nothing is pending, so a
         * new request can go out.
         */
        var curId: Long = 0
        private var dbHelper: DBHelper? = null
        var currentTimeAdapter: Long = 0
        /**
         * Set by the image click before showAdsAndDocTin; reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var selectedNews: ObjNews
    }
}
