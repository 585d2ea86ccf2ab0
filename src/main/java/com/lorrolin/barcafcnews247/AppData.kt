/*
 * Keeps app-wide settings in the private preference file "MySharedPreference" and builds server
 * URLs from them. rootServer picks the base URL by a stored index into rootServers, and
 * changeRootServer moves that index forward and wraps it to 0. getReadLink, diaChiMayChu and
 * dcDataCate all start from rootServer, so a server switch shows up in the next link built. The
 * other methods read or set single preference values, or turn JSON arrays into lists.
 */
package com.lorrolin.barcafcnews247

import android.content.Context
import android.util.Log

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AppData {
	companion object
	{
		private  const val KEY_GUIDE_WEB = "GuideWeb"
		private  const val KEY_GUIDE_HOME = "GuideHome"
		private const val KEY_DEFAULT_NEWS = "DefaultNews"
		private const val KEY_LANG_CODE = "LangCode"
		private const val KEY_USER_ID = "UserId"
		private const val KEY_FORCE_NEWS_247_TOP = "KeyForceNews247Top"
		private const val KEY_CURRENT_SERVER_INDEX = "CurrentServerIndex"
		private const val KEY_FAVORITE = "Favorite"
		private const val KEY_ARCHIVE = "Archived"
		// Set on every rootServer call; it is true only when the chosen base URL contains
		// "portal-host.example".
		var canShareRootUrl = false
		private val rootServers = arrayOf(
			"https://api.portal-host.example",
			"https://api.portal-host.example"
		)

		// Loads the native library behind getAccessKey when the companion is first used, so it is
		// loaded before any getAccessKey call.
		init {
			System.loadLibrary("GetAccessKey")
		}
		external fun getAccessKey(): String
		// For example, id 42 with isDownload true gives rootServer +
		// "/ReadApi.aspx?key=<key>&Id=42&download=1&UserId=<id>". Building it may also store a new
		// user id through getUserId.
		fun getReadLink(context: Context, id: Long, isDownload: Boolean): String
		{
			val link = rootServer(context) + "/ReadApi.aspx?key=" + getAccessKey() + "&Id=" +
					id + "&download=" + (if(isDownload) "1" else "0") + "&UserId=" + getUserId(context)
			return link
		}
		fun rootServer(context: Context): String {
			val sett = context.getSharedPreferences("MySharedPreference", Context.MODE_PRIVATE)
			// Until the KeyForceNews247Top flag exists, the server index is reset to 0 and the
			// flag is set, so this block runs once per install.
			if(sett.getBoolean(KEY_FORCE_NEWS_247_TOP, false) == false) {
				Log.v("tvddd", "Chua KeyForceNews247Top, dang lam...")
				val prefs = context.getSharedPreferences(
						"MySharedPreference", Context.MODE_PRIVATE
				)
				val editor = prefs.edit()
				editor.putInt(KEY_CURRENT_SERVER_INDEX, 0)
				editor.putBoolean(KEY_FORCE_NEWS_247_TOP, true)
				editor.apply()
			}

			// apply() updates the in-memory preferences at once, so this read sees the 0 written
			// above. An index past the end of rootServers falls back to entry 0.
			val serverIndex = sett.getInt(KEY_CURRENT_SERVER_INDEX, 0)
			var kq = if (serverIndex >= rootServers.size) rootServers[0] else rootServers[serverIndex]
			canShareRootUrl = kq.contains("portal-host.example")
			return kq
		}
		fun changeRootServer(context: Context): Boolean {
			var hasChanged = true
			val serverIndex = context.getSharedPreferences(
				"MySharedPreference", Context.MODE_PRIVATE).getInt(KEY_CURRENT_SERVER_INDEX, 0)
			// With two servers, index 0 moves to 1 and the method returns true. Index 1 gives 2,
			// which wraps to 0 and returns false, telling the caller that every server has been
			// tried.
			var newIndex = serverIndex + 1
			if(newIndex >= rootServers.size) {
				hasChanged = false
				newIndex = 0
			}
			// We will set in 'val editor = prefs...' newIndex == 0 if newIndex >= rootServers.size.
			// This is also meaning we set 'newIndex = 0 if there's no more new server to try.
			val prefs = context.getSharedPreferences(
					"MySharedPreference", Context.MODE_PRIVATE
			)
			val editor = prefs.edit()
			editor.putInt(KEY_CURRENT_SERVER_INDEX, newIndex)
			editor.apply()
			return hasChanged
		}
		/**
		 * @param context: Cần truyền context để call rootServer(...)
		 * */
		fun diaChiMayChu(context: Context): String {
			val tv = rootServer(context) + "/?apptintuc=1&"
			Log.v("tvdddd", "diaChiMayChu: " + tv)
			return tv
		}
		fun dcDataCate(context: Context): String {
			val tv = rootServer(context) + "/datacate.aspx?apptintuc=1&id="
			Log.v("tvdddd", "dcDataCate: $tv")
			return tv
		}
		fun jaNewsToList(arr: JSONArray): ArrayList<ObjNews> {
			val kq: ArrayList<ObjNews> = ArrayList()
			var obj: JSONObject
			// Elements that are not objects, or that ObjNews rejects with JSONException, are
			// logged and skipped. An empty array gives an empty list.
			for(i in 0 until arr.length()) {
				try {
					obj = arr.getJSONObject(i)
					kq.add(ObjNews(obj))
				} catch (e: JSONException) {
					e.printStackTrace()
				}
			}
			return kq
		}
		fun jaToAl(arr: JSONArray): ArrayList<JSONObject> {
			val kq: ArrayList<JSONObject> = ArrayList()
			for(i in 0 until arr.length()) {
				try {
					kq.add(arr.getJSONObject(i))
				} catch (e: JSONException) {
					e.printStackTrace()
				}
			}
			return kq
		}
		fun getUserId(context: Context): String
		{
			// A missing id reads as "", and any value shorter than 10 characters is replaced by
			// getAccessKey(). The result is written back on every call.
			var userId: String = layString(context, KEY_USER_ID)
			if(userId.length < 10) userId = getAccessKey()
			luuString(context, KEY_USER_ID, userId)
			return userId
		}
		fun getLangCode(context: Context): String
		{
			return context.getSharedPreferences("MySharedPreference", Context.MODE_PRIVATE).getString(KEY_LANG_CODE, "en")!!
		}
		// Returns the stored flag but sets it to true when it was false, so the first call for a
		// key returns false and each later call returns true.
		private fun getGuide(context: Context, key: String): Boolean{
			val sp = context.getSharedPreferences("MySharedPreference", Context.MODE_PRIVATE)
			val b = sp.getBoolean(key, false)
			if(!b)
			{
				val editor = sp.edit()
				editor.putBoolean(key, true)
				editor.apply()
			}
			return b
		}
		fun getGuideHome(context: Context): Boolean
		{
			return getGuide(context, KEY_GUIDE_HOME)
		}
		fun getGuideWeb(context: Context): Boolean
		{
			return getGuide(context, KEY_GUIDE_WEB)
		}
		fun setLangCode(context: Context, lang: String)
		{
			luuString(context, KEY_LANG_CODE, lang)
		}
		private fun luuString(context: Context, key: String, value: String) {
			val sp = context.getSharedPreferences("MySharedPreference", Context.MODE_PRIVATE)
			val editor = sp.edit()
			editor.putString(key, value)
			editor.apply()
		}

		fun defaultNewsIsLatest(context: Context): Boolean
		{
			// A missing key means true, so latest news stays the default until setHotNewsAsDefault
			// stores false.
			return context.getSharedPreferences("MySharedPreference", Context.MODE_PRIVATE).getBoolean(KEY_DEFAULT_NEWS, true)
		}

		fun setLatestAsDefault(context: Context)
		{
			val sp = context.getSharedPreferences("MySharedPreference", Context.MODE_PRIVATE)
			val editor = sp.edit()
			editor.putBoolean(KEY_DEFAULT_NEWS, true)
			editor.apply()
		}
		fun setHotNewsAsDefault(context: Context)
		{
			val sp = context.getSharedPreferences("MySharedPreference", Context.MODE_PRIVATE)
			val editor = sp.edit()
			editor.putBoolean(KEY_DEFAULT_NEWS, false)
			editor.apply()
		}
		fun removeArchivedAndFavoriteData(context: Context)
		{
			// Both keys are overwritten with empty strings rather than removed.
			luuString(context, KEY_ARCHIVE, "")
			luuString(context, KEY_FAVORITE, "")
		}
		private fun layString(context: Context, key: String): String
		{
			val sd = context.getSharedPreferences("MySharedPreference", Context.MODE_PRIVATE)
			return sd.getString(key, "") as String
		}
	}
}
