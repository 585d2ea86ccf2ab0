/*
 * This list adapter draws each entry of the current MhHome activity's menuData as a cell_menu row.
 * Each row is styled from its ObjMenu flags, and the entry matching selectedMenuObj is shown in
 * bold. A tap passes the row's position tag to selectedMenu.
 */
package com.lorrolin.barcafcnews247

import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class CellMenu :
	ArrayAdapter<ObjMenu>(MhHome.currentActivity(), R.layout.cell_menu, MhHome.currentActivity().menuData!!) {

	override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
		var cell = convertView
		if (cell == null) {
			cell = MhHome.currentActivity().layoutInflater.inflate(R.layout.cell_menu, parent, false)
			// The listener is attached only once per inflated view and reads the tag at click
			// time. Because the tag is reset on every bind, a recycled row reports its current
			// position.
			cell!!.setOnClickListener { v -> MhHome.currentActivity().selectedMenu(v!!.getTag()) }
		}
		cell.setTag(position)
		// When there is no data for this position, the row is returned unbound.
		if (MhHome.currentActivity().menuData == null || position < MhHome.currentActivity().menuData!!.size == false) return cell

		val obj = MhHome.currentActivity().menuData!![position]
		cell.findViewById<View>(R.id.lineTop).setVisibility(if (obj.isBorderTop) View.VISIBLE else View.GONE)
		cell.findViewById<View>(R.id.lineBottom).setVisibility(if (obj.isBorderBottom) View.VISIBLE else View.GONE)

		val lblTitle = cell.findViewById<TextView>(R.id.lblTitle)
		lblTitle.setTag(position)
		lblTitle.text = obj.title
		if (obj.title == MhHome.currentActivity().selectedMenuObj!!.title && obj.type == MhHome.currentActivity().selectedMenuObj!!.type)
			lblTitle.setTypeface(Typeface.DEFAULT_BOLD)
		else lblTitle.setTypeface(Typeface.DEFAULT)

		cell.setPadding(dpToPx(obj.marginLeft), 0, 0, 0)

		// Each side gets 8dp, with 10dp added at the top or bottom when isSpaceTop or
		// isSpaceBottom is set. For example, isSpaceTop gives 18dp at the top.
		lblTitle.setPadding(
			dpToPx(8),
			dpToPx(8 + if (obj.isSpaceTop) 10 else 0),
			dpToPx(8),
			dpToPx(8 + if (obj.isSpaceBottom) 10 else 0)
		)
		lblTitle.setCompoundDrawablesWithIntrinsicBounds(
			MhHome.currentActivity().getDrawable(obj.iconId), null,
			null, null
		)
		return cell
	}
	private fun dpToPx(dp: Int): Int {
		// The result is truncated: 18dp at density 2.75 is 49.5, which gives 49px.
		return (dp * MhHome.currentActivity().resources.displayMetrics.density).toInt()
	}
}
