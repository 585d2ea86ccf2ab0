/*
 * Shows a menu of text rows next to an anchor view, inside a full-screen overlay added to the
 * activity's content. `showPopupMenu` inflates the overlay, adds one `TextView` per non-empty
 * title, attaches it hidden, and on the first global layout makes it visible and calls
 * `autoCorrectPosition`. That method uses the measured box size to place it above or below the
 * anchor and to shift the arrow image. The private fields carry this state between the two
 * methods. Every dismiss path clears them, and a new call first removes a menu that is still
 * showing. The outcome reaches `TraVe.ketQua` as the tapped title, or "" for a background tap.
 */
package com.lorrolin.barcafcnews247

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import kotlin.math.ceil
import kotlin.math.roundToInt

class PopupMenu {

    /**
     * Receives the text of the tapped row, or an empty string when the dimmed background was
     * tapped.
     */
    interface TraVe {
        fun ketQua(title: String)
    }

    /**
     * `Top` puts the box above the anchor's middle with the `imgLen` arrow, and `Bottom` puts it
     * below with `imgTop`.
     */
    enum class MenuDirection {
        Top, Bottom
    }

    /**
     * The overlay is null whenever no menu is showing, and the layout listener checks this before
     * positioning.
     */
    private var viewChin: RelativeLayout? = null
    private var saveMh: Activity? = null
    private var saveTraVe: TraVe? = null
    private val tagMenu: String = "TagViewMenu"

    private var saveButton: View? = null
    /**
     * This is null until the first positioning of each showing, then kept so that any later run
     * keeps the same side.
     */
    private var savedMenuDirection: MenuDirection? = null

    /**
     * The box's `width` and `height` are 0 until layout has run, which is why this is only called
     * from the global layout listener.
     */
    private fun autoCorrectPosition() {
        if (viewChin == null || saveMh == null || saveButton == null) return
        val location = IntArray(2)

        // the container around vCont is what gets positioned
        val viewPopMain = viewChin!!.findViewById<LinearLayout>(R.id.vCont).parent as LinearLayout
        val vWidth = viewPopMain.width
        val vHeight = viewPopMain.height

        saveButton!!.getLocationInWindow(location)
        val xLocation = location[0]
        // `getLocationInWindow` measures from the window top. Subtracting the status bar height
        // puts y in the overlay's coordinates, which are taken to start below the status bar.
        val yLocation = location[1] - getHeightSb(saveMh!!)
        val buttonWidth = saveButton!!.width
        val buttonHeight = saveButton!!.height
        lateinit var arrow: View

        // The side is chosen from the display height. On a 2000 px display an anchor at y 600 gets
        // `Bottom`, and one at y 1400 gets `Top`.
        if (savedMenuDirection == null) {
            val displayHeight: Int
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val wm = saveMh!!.getSystemService(WindowManager::class.java)
                val bounds = wm.currentWindowMetrics.bounds
                displayHeight = bounds.height()
            } else {
                val wm = saveMh!!.windowManager
                val display = wm.defaultDisplay
                val size = Point()
                display.getSize(size)
                displayHeight = size.y
            }
            savedMenuDirection =
                if (yLocation < displayHeight / 2) MenuDirection.Bottom else MenuDirection.Top
        }

        arrow = viewChin!!.findViewById(R.id.imgLen)
        val imgTop = viewChin!!.findViewById<ImageView>(R.id.imgTop)
        arrow.visibility = (if (savedMenuDirection == MenuDirection.Top) View.VISIBLE else View.GONE)
        imgTop.visibility = (if (savedMenuDirection == MenuDirection.Bottom) View.VISIBLE else View.GONE)
        // From here arrow is whichever arrow image is visible.
        if (savedMenuDirection == MenuDirection.Bottom)  arrow = imgTop

        // Both cases pin the box edge to the anchor's vertical middle. With a 100 px button and a
        // 300 px box, `Bottom` at y 600 gives top 650, and `Top` at y 1400 gives 1450 - 300 =
        // 1150.
        val yTop =
            if (savedMenuDirection == MenuDirection.Bottom) yLocation + buttonHeight / 2
            else yLocation + buttonHeight / 2 - vHeight

        // These are the horizontal cases for an overlay 1080 px wide and a box 340 px wide. A
        // button centre of 50 is below 170, so the box pins left and the arrow margin is 45. A
        // centre of 540 lies between 170 and 910, so the box is centred at margin 370 and the
        // arrow at 165. A centre of 1030 is over 910, so the box pins right at 740 and the arrow
        // at 285.
        if (vWidth / 2 > xLocation + buttonWidth / 2) {
            val lpI =
                (arrow.layoutParams as LinearLayout.LayoutParams)
            // The changed params object is assigned to imgTop in every branch, whichever arrow is
            // shown.
            lpI.leftMargin = (xLocation + buttonWidth / 2 - 5)
            imgTop.layoutParams = lpI
            val lp = viewPopMain.layoutParams as RelativeLayout.LayoutParams
            lp.leftMargin = 0
            lp.topMargin = yTop
            viewPopMain.layoutParams = lp
        } else if (viewChin!!.width - vWidth / 2 > xLocation + buttonWidth / 2) {
            val lpI =
                (arrow.layoutParams as LinearLayout.LayoutParams)
            lpI.leftMargin = (vWidth / 2 - 5)
            imgTop.layoutParams = lpI
            val lp = viewPopMain.layoutParams as RelativeLayout.LayoutParams
            lp.leftMargin = (xLocation - vWidth / 2 + buttonWidth / 2)
            lp.topMargin = yTop
            viewPopMain.layoutParams = lp
        } else {
            val lpI =
                (arrow.layoutParams as LinearLayout.LayoutParams)
            lpI.leftMargin = (xLocation - (viewChin!!.width - vWidth) + buttonWidth / 2 - 5)
            imgTop.layoutParams = lpI
            val lp = viewPopMain.layoutParams as RelativeLayout.LayoutParams
            lp.leftMargin = viewChin!!.width - vWidth
            lp.topMargin = yTop
            viewPopMain.layoutParams = lp
        }
    }


    /**
     * Reads the platform dimen "status_bar_height". When it is not found, it falls back to 24 dp
     * rounded up; at density 2.75 that is 66 px.
     */
    private fun getHeightSb(mh: Context): Int {
        val result: Int
        val resourceId = mh.resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = mh.resources.getDimensionPixelSize(resourceId)
        } else {
            val density = mh.resources.displayMetrics.density
            return ceil(24 * density).toInt()
        }
        return result
    }

    fun showPopupMenu(
        activity: Activity,
        fromView: View,
        buttonTitles: Array<String>,
        traVe: TraVe
    ) {
        // A menu still showing from an earlier call on this object is removed without running its
        // callback.
        if (viewChin != null) {
            (viewChin!!.parent as ViewGroup).removeView(viewChin)
            saveTraVe = null
            viewChin = null
            saveMh = null
            saveButton = null
            savedMenuDirection = null
        }
        // Also detaches any other `vCont` still attached to the activity, such as one added by
        // another `PopupMenu` object whose fields this one cannot clear.
        anMenu(activity)

        viewChin = activity.layoutInflater.inflate(R.layout.gd_menu, null) as RelativeLayout
        viewChin!!.tag = tagMenu
        saveTraVe = traVe
        saveMh = activity
        saveButton = fromView
        savedMenuDirection = null

        // A tap on the dimmed background closes the menu and reports an empty title, which callers
        // take as a dismissal; as with a row, state is cleared before the callback runs.
        viewChin!!.setOnClickListener {
            viewChin!!.removeAllViews()
            (viewChin!!.parent as ViewGroup).removeView(viewChin)
            val callback = saveTraVe
            saveTraVe = null
            viewChin = null
            saveMh = null
            saveButton = null
            savedMenuDirection = null
            callback?.ketQua("")
        }

        // Ends the loop holding the last row actually added, so the final margin step can reach
        // it.
        var vp: TextView? = null
        val density = activity.resources.displayMetrics.density
        val viewPopMain = viewChin!!.findViewById<LinearLayout>(R.id.vCont)
        for (a in buttonTitles.indices) {
            val at = buttonTitles[a]
            // Empty titles get no row, so "" can only reach the callback from a background tap.
            if (at.isEmpty()) continue
            vp = TextView(activity)
            vp.text = at
            vp.setBackgroundColor(
                activity.resources.getColor(
                    R.color.titleBgColor,
                    activity.theme
                )
            )
            vp.setPadding(
                (10 * density).roundToInt(),
                (10 * density).roundToInt(),
                (10 * density).roundToInt(),
                (10 * density).roundToInt()
            )
            vp.setTextColor(Color.WHITE)
            vp.gravity = Gravity.CENTER
            vp.textAlignment = View.TEXT_ALIGNMENT_GRAVITY
            // The menu state is cleared before the callback runs, so the callback may open a new
            // menu on this same object.
            vp.setOnClickListener {
                viewChin!!.removeAllViews()
                (viewChin!!.parent as ViewGroup).removeView(viewChin)
                viewChin = null
                saveMh = null
                saveButton = null
                savedMenuDirection = null
                val callback = saveTraVe
                saveTraVe = null
                callback!!.ketQua((it as TextView).text.toString())
            }
            val lpV = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // Rows get 2 dp margins on the left, top and right only, which leaves 2 dp gaps
            // between stacked rows.
            lpV.setMargins(
                (2 * density).roundToInt(),
                (2 * density).roundToInt(),
                (2 * density).roundToInt(),
                0
            )
            vp.layoutParams = lpV
            viewPopMain.addView(vp)
        }

        // The last row also gets a 2 dp bottom margin to close the box. When no title was
        // non-empty, this step is skipped.
        if (vp != null) {
            val lpV = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            lpV.setMargins(
                (2 * density).roundToInt(),
                (2 * density).roundToInt(),
                (2 * density).roundToInt(),
                (2 * density).roundToInt()
            )
            vp.layoutParams = lpV
        }

        val lpS = viewPopMain.layoutParams as LinearLayout.LayoutParams
        // The box width is fixed at 170 dp, and this measured width is the `vWidth` that
        // `autoCorrectPosition` uses.
        lpS.width = (170 * density).roundToInt()
        viewPopMain.layoutParams = lpS


        val lParams =
            RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )
        // The overlay fills the content area, which is why taps outside the box reach its
        // background click listener.
        activity.addContentView(viewChin, lParams)


        // The overlay is kept hidden until its first layout, so the box does not flash at its
        // unpositioned spot.
        viewChin!!.visibility = View.INVISIBLE

        viewPopMain.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Positioning is skipped when the menu was dismissed before its first layout.
                if (viewChin == null) return
                // The listener is removed after its first run, so the layout pass caused by the
                // margin changes in `autoCorrectPosition` does not position the box again.
                viewPopMain.viewTreeObserver.removeOnGlobalLayoutListener(this)
                viewChin!!.visibility = View.VISIBLE
                autoCorrectPosition()


            }
        })
    }


    /**
     * Returns without change when the activity has no `vCont` or it has no parent.
     */
    private fun anMenu(vg: Activity) {
        val viewPopMain = vg.findViewById<LinearLayout>(R.id.vCont) ?: return
        if (viewPopMain.parent == null) return
        (viewPopMain.parent as ViewGroup).removeView(viewPopMain)
    }


}
