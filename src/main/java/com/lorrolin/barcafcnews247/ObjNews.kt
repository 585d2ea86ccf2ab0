/*
 * Holds one news item, built either from a JSON object with one-letter keys or from a database
 * cursor row read by the column names in the companion object. Both constructors leave
 * `jsonObject` filled, so callers can serialise an item whichever way it was loaded. Only the
 * cursor path can set `favorite` and `archive`; the JSON path sets them to false.
 */
package com.lorrolin.barcafcnews247

import android.database.Cursor
import org.json.JSONObject

class ObjNews {

    var id: Long = 0

    var title: String = ""

    var memo: String = ""

    var date: String = ""

    var link: String = ""

    var hasCont = false

    var favorite = false

    var archive = false

    var html = ""

    /**
     * In the JSON constructor this is the very object passed in. In the cursor constructor it is a
     * new object with keys i, t, m, d, l, c and html, without favorite or archive.
     */
    var jsonObject: JSONObject

    constructor(jObj: JSONObject) {
        id = jObj.getLong("i")
        title = jObj.getString("t")
        memo = jObj.getString("m")
        date = jObj.getString("d")
        link = jObj.getString("l")
        hasCont = true
        // Key "c" is optional, and when it is absent `hasCont` stays true. The other keys read
        // with `get*` throw `JSONException` when missing.
        if (jObj.has("c")) {
            hasCont = jObj.getBoolean("c")
        }
        html = if (jObj.has("html")){
            jObj.getString("html")
        } else ""
        favorite = false
        archive = false
        jsonObject = jObj
    }

    /**
     * Each column is found by name, and a missing column (index -1) yields 0, "" or false. The
     * flag columns are integers where only 1 counts as true, so a stored 2 gives false.
     */
    constructor(cursor: Cursor) {
        var idx = cursor.getColumnIndex(col_Id)
        id = if (idx >= 0) cursor.getLong(idx) else 0

        idx = cursor.getColumnIndex(col_Title)
        title = if (idx >= 0) cursor.getString(idx) else ""

        idx = cursor.getColumnIndex(col_Memo)
        memo = if (idx >= 0) cursor.getString(idx) else ""

        idx = cursor.getColumnIndex(col_Date)
        date = if (idx >= 0) cursor.getString(idx) else ""

        idx = cursor.getColumnIndex(col_Link)
        link = if (idx >= 0) cursor.getString(idx) else ""

        idx = cursor.getColumnIndex(col_HasCont)
        hasCont = if (idx >= 0) cursor.getInt(idx) == 1 else false

        idx = cursor.getColumnIndex(col_Favorite)
        favorite = if (idx >= 0) cursor.getInt(idx) == 1 else false

        idx = cursor.getColumnIndex(col_Archive)
        archive = if (idx >= 0) cursor.getInt(idx) == 1 else false

        idx = cursor.getColumnIndex(col_Html)
        html = if (idx>=0) cursor.getString(idx) else ""

        jsonObject = JSONObject()
        jsonObject.put("i", id)
        jsonObject.put("t", title)
        jsonObject.put("m", memo)
        jsonObject.put("d", date)
        jsonObject.put("l", link)
        jsonObject.put("c", hasCont)
        jsonObject.put("html", html)
    }

    /**
     * Both constructors store "" when no html is present, so an empty string here means no cached
     * body.
     */
    fun hasHtml(): Boolean {
        return html.isNotEmpty()
    }

    /**
     * These are the column names the cursor constructor looks up; the date column is named
     * "date1".
     */
    companion object {
        val col_Id = "id"
        val col_Title = "title"
        val col_Memo = "memo"
        val col_Date = "date1"
        val col_Link = "link"
        val col_HasCont = "has_cont"
        val col_Favorite = "favorite"
        val col_Archive = "archive"
        val col_Html = "html"
    }
}
