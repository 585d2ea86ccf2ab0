/*
 * Keeps a local SQLite store of news items and of which items have been read. The news table holds
 * full rows with favorite and archive flags. A row stays in that table while either flag is set
 * and is deleted once both are cleared. The read table holds only ids with the day they were first
 * marked, and deleteOldRead prunes it by that day. Every public method first opens the database
 * through isDatabaseConnected, catches SQLException, logs it and then returns false, null or an
 * empty list.
 */
package com.lorrolin.barcafcnews247

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class DBHelper(context: Context, factory: SQLiteDatabase.CursorFactory?) :
    SQLiteOpenHelper(context, DATABASE_NAME, factory, DATABASE_VERSION) {
    companion object {
        private const val DATABASE_NAME = "News2EU"
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which
         * wipes both tables.
         */
        private const val DATABASE_VERSION = 2

        private const val TABLE_NEWS = "tbl_news"
        private const val TABLE_READ = "tbl_read"

        private const val READ_ID = "id"
        private const val READ_DATE = "created_at"
    }

    private var saveContext: Context = context

    override fun onCreate(db: SQLiteDatabase) {
        // The favorite and archive flags are INTEGER columns holding 1 or 0, so the listing
        // queries below select flagged rows with "= 1".
        val createNewsTable =
            ("CREATE TABLE $TABLE_NEWS (" + ObjNews.col_Id + " INTEGER PRIMARY KEY, " +
                    ObjNews.col_Title + " TEXT," + ObjNews.col_Memo + " TEXT," + ObjNews.col_Date +
                    " TEXT," + ObjNews.col_Link + " TEXT," + ObjNews.col_HasCont + " INTEGER," + ObjNews.col_Favorite + " INTEGER," + ObjNews.col_Archive + " INTEGER," + ObjNews.col_Html +
                    " TEXT" + ")")
        db.execSQL(createNewsTable)

        val createReadTable =
            ("CREATE TABLE $TABLE_READ (" + READ_ID + " INTEGER PRIMARY KEY, " +
                    READ_DATE + " date default CURRENT_DATE)")
        db.execSQL(createReadTable)
        Log.v("tvdddddd","created DB")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Every version change discards all stored news and read marks, whatever the old and new
        // versions are, and then rebuilds the empty schema.
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NEWS")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_READ")
        onCreate(db)
    }

    // Removes read marks older than four months
    fun deleteOldRead() {
        if (!isDatabaseConnected()) return
        val today = Date()
        // This one-element array is the bind-argument list for the "?" in the DELETE below.
        val dateFourMonthsAgo = arrayOfNulls<String>(1)
        val cal = Calendar.getInstance()
        cal.time = today
        // Day overflow is clamped by Calendar, so July 31 becomes March 31.
        cal.add(Calendar.MONTH, -4)
        // The zero-padded yyyy-MM-dd form makes string comparison in SQL follow date order against
        // CURRENT_DATE values, and Locale.US keeps the digits ASCII.
        val timeStr = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.time)
        dateFourMonthsAgo[0] = timeStr
        try {
            val db = this.writableDatabase
            // The comparison is strict, so marks dated exactly on the cutoff day survive.
            db.execSQL("DELETE FROM $TABLE_READ WHERE created_at < ?", dateFourMonthsAgo)
        } catch (sqLiteException: SQLException) {
            Log.v("tvddd","Loi chay DB")
        }
    }

    fun upsertRead(id: Long) {
        if (!isDatabaseConnected()) return
        // Skipping ids that are already marked avoids a second insert on the primary key, so
        // created_at keeps the day of the first read, and deleteOldRead prunes by that day.
        if (isRead(id)) return
        val values = ContentValues()
        values.put(READ_ID, id)
        try {
            val db = this.writableDatabase
            db.insert(TABLE_READ, null, values)
            db.close()
        } catch (sqLiteException: SQLException) {
            Log.v("tvddd","Loi chay DB")
        }
    }

    fun isRead(newsId: Long): Boolean {
        if (!isDatabaseConnected()) return false
        try {
            val db = this.readableDatabase
            // An id is read when at least one row in the read table matches it.
            val cursor = db.query(
                TABLE_READ,
                null,
                ObjNews.col_Id + " = ?",
                arrayOf(newsId.toString()),
                null,
                null,
                null
            ) ?: return false
            val existsTin = (cursor.count > 0)
            cursor.close()
            return existsTin
        } catch (sqLiteException: SQLException) {
            Log.v("tvddd","Loi chay DB")
        }
        // Also reached after a logged SQLException, so a failed lookup counts as unread.
        return false
    }
    fun upsertNews(obj: ObjNews) {
        if (!isDatabaseConnected()) return
        // The row is built from every field of obj, and Boolean values are bound as 1 or 0.
        val values = ContentValues()
        values.put(ObjNews.col_Id, obj.id)
        values.put(ObjNews.col_Title, obj.title)
        values.put(ObjNews.col_Memo, obj.memo)
        values.put(ObjNews.col_Date, obj.date)
        values.put(ObjNews.col_Link, obj.link)
        values.put(ObjNews.col_HasCont, obj.hasCont)
        values.put(ObjNews.col_Favorite, obj.favorite)
        values.put(ObjNews.col_Archive, obj.archive)
        values.put(ObjNews.col_Html, obj.html)
        try {
            val db = this.writableDatabase
            // hasNews chooses update or insert. An update rewrites every column of the existing
            // row with obj's values.
            if (hasNews(obj.id)) {
                db.update(
                    TABLE_NEWS,
                    values,
                    ObjNews.col_Id + " = ?",
                    arrayOf(obj.id.toString())
                )
            } else {
                db.insert(
                    TABLE_NEWS,
                    null,
                    values)
            }
            db.close()
        } catch (sqLiteException: SQLException) {
            Log.v("tvddd","Loi chay DB")
        }
    }
    private fun hasNews(newsId: Long): Boolean {
        if (!isDatabaseConnected()) return false
        try {
            // getCursorById hands back an open cursor, which is closed here once its count is
            // read.
            val cursor = getCursorById(newsId) ?: return false
            val existsTin = (cursor.count > 0)
            cursor.close()
            return existsTin
        } catch (sqLiteException: SQLException) {
            Log.v("tvddd","Loi chay DB")
        }
        return false
    }
    /**
     * Returns an open cursor over all columns of the row with this id, or null when the query
     * fails. The caller owns the cursor and must close it.
     */
    private fun getCursorById(newsId: Long): Cursor? {
        if (!isDatabaseConnected()) return null
        try {
            val db = this.readableDatabase
            val cursor = db.query(
                TABLE_NEWS,
                null,
                ObjNews.col_Id + " = ?",
                arrayOf(newsId.toString()),
                null,
                null,
                null
            ) ?: return null
            return cursor
        } catch (sqLiteException: SQLException) {
            Log.v("tvddd","Loi chay DB")
        }
        return null
    }
    fun getNewsById(newsId: Long): ObjNews? {
        if (!isDatabaseConnected()) return null
        try {
            val cursor = getCursorById(newsId) ?: return null
            if (cursor.count <= 0) {
                cursor.close()
                return null
            }
            cursor.moveToFirst()
            // ObjNews reads from the cursor's current position, so moveToFirst must come first.
            val obj = ObjNews(cursor)
            cursor.close()
            return obj
        } catch (sqLiteException: SQLException) {
            Log.v("tvddd","Loi chay DB")
        }
        return null
    }
    /**
     * Builds one ObjNews per row, in cursor order. On an empty cursor, moveToFirst leaves
     * isAfterLast true, so the list stays empty. The cursor is left open for the caller to close.
     */
    private fun cursorToNewsList(cursor: Cursor): ArrayList<ObjNews> {
        val tins = ArrayList<ObjNews>()
        if (!isDatabaseConnected()) return tins
        try {
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                tins.add(ObjNews(cursor))
                cursor.moveToNext()
            }
        } catch (sqLiteException: SQLException) {
            Log.v("tvddd","Loi chay DB")
        }
        return tins
    }
    /**
     * True when the cursor has at least one row, and it leaves the cursor positioned on the first
     * row.
     */
    private fun cursorExistsData(cursor: Cursor): Boolean {
        if (!isDatabaseConnected()) return false
        try {
            cursor.moveToFirst()
            return !cursor.isAfterLast
        } catch (sqLiteException: SQLException) {
            Log.v("tvddd","Loi chay DB")
        }
        return false
    }

    /**
     * Runs the same query as getArchived but only checks whether any row matches.
     */
    fun hasArchived(): Boolean {
        if (!isDatabaseConnected()) return false
        try {
            val db = this.readableDatabase
            val strSQL = ("SELECT * FROM " + TABLE_NEWS
                    + " WHERE " + ObjNews.col_Archive + " = 1 order by id desc")
            val cursor = db.rawQuery(strSQL, null)
            val existsTin = cursorExistsData(cursor)
            cursor.close()
            return existsTin
        } catch (sqLiteException: SQLException) {
            Log.v("tvddd","Loi chay DB")
        }
        return false
    }
    /**
     * Returns archived news with the highest id first.
     */
    fun getArchived(): ArrayList<ObjNews> {
        if (!isDatabaseConnected()) return ArrayList()
        try {
            val db = this.readableDatabase
            val strSQL = ("SELECT * FROM " + TABLE_NEWS
                    + " WHERE " + ObjNews.col_Archive + " = 1 order by id desc")
            val cursor = db.rawQuery(strSQL, null)
            val tins = cursorToNewsList(cursor)
            cursor.close()
            return tins
        } catch (sqLiteException: SQLException) {
            Log.v("tvddd","Loi chay DB")
        }
        return ArrayList()
    }

    fun hasFavorite(): Boolean {
        if (!isDatabaseConnected()) return false
        try {
            val db = this.readableDatabase
            val strSQL = ("SELECT * FROM " + TABLE_NEWS
                    + " WHERE " + ObjNews.col_Favorite + " = 1 order by id desc")
            val cursor = db.rawQuery(strSQL, null)
            val existsTin = cursorExistsData(cursor)
            cursor.close()
            return existsTin

        } catch (sqLiteException: SQLException) {
            Log.v("tvddd","Loi chay DB")
        }
        return false
    }
    /**
     * Returns favorite news with the highest id first.
     */
    fun getFavorite(): ArrayList<ObjNews> {
        if (!isDatabaseConnected()) return ArrayList()
        try {
            val db = this.readableDatabase
            val strSQL = ("SELECT * FROM " + TABLE_NEWS
                    + " WHERE " + ObjNews.col_Favorite + " = 1 order by id desc")
            val cursor = db.rawQuery(strSQL, null)

            val tins = cursorToNewsList(cursor)
            cursor.close()
            return tins
        } catch (sqLiteException: SQLException) {
            Log.v("tvddd","Loi chay DB")
        }
        return ArrayList()
    }

    // Drops the row unless it is still archived, otherwise only clears the flag
    fun deleteFavorite(newsId: Long) {
        if (!isDatabaseConnected()) return
        // An id with no stored row makes this a no-op.
        val favorite = getNewsById(newsId)
        if (favorite == null) return
        favorite.favorite = false
        if (!favorite.archive) {
            try {
                val db = this.writableDatabase
                db.delete(
                    TABLE_NEWS, ObjNews.col_Id + " = ?",
                    arrayOf(newsId.toString()))
                db.close()
            } catch (sqLiteException: SQLException) {
                Log.v("tvddd","Loi chay DB")
            }
        } else {
            // The row still exists, so upsertNews takes its update branch and writes the cleared
            // favorite flag back.
            upsertNews(favorite)
        }
    }
    fun isFavorite(newsId: Long): Boolean {
        if (!isDatabaseConnected()) return false
        // A missing row counts as not favorite.
        val favorite = getNewsById(newsId) ?: return false
        return favorite.favorite
    }
    // Drops the row unless it is still a favorite, otherwise only clears the flag
    fun deleteArchive(newsId: Long) {
        if (!isDatabaseConnected()) return
        val favorite = getNewsById(newsId)
        if (favorite == null) return
        // This mirrors deleteFavorite with the two flags swapped.
        favorite.archive = false
        if (!favorite.favorite) {
            try {
                val db = this.writableDatabase
                db.delete(
                    TABLE_NEWS, ObjNews.col_Id + " = ?",
                    arrayOf(newsId.toString()))
                db.close()
            } catch (sqLiteException: SQLException) {
                Log.v("tvddd","Loi chay DB")
            }
        } else {
            upsertNews(favorite)
        }
    }

    fun deleteAllArchive() {
        if (!isDatabaseConnected()) return
        try {
            val db = this.writableDatabase
            // First deletes every row whose favorite is not 1, leaving only favorites. The empty
            // where clause then updates every remaining row. For example, archive-only row A is
            // deleted, while archived favorite B and favorite-only C stay with archive 0.
            db.delete(TABLE_NEWS, ObjNews.col_Favorite + " <> 1", arrayOf<String>())
            val values = ContentValues()
            values.put(ObjNews.col_Archive, false)
            db.update(TABLE_NEWS, values, "", arrayOf())
            db.close()
        } catch (sqLiteException: SQLException) {
            Log.v("tvddd","Loi chay DB")
        }
    }

    fun deleteAllFavorite() {
        if (!isDatabaseConnected()) return
        try {
            val db = this.writableDatabase
            // This mirrors deleteAllArchive: non-archived rows go first, then favorite is cleared
            // on every row left.
            db.delete(TABLE_NEWS, ObjNews.col_Archive + " <> 1", arrayOf<String>())

            val values = ContentValues()
            values.put(ObjNews.col_Favorite, false)
            db.update(TABLE_NEWS, values, "", arrayOf())
            db.close()
        } catch (sqLiteException: SQLException) {
            Log.v("tvddd","Loi chay DB")
        }
    }

    /**
     * Fetching both handles opens the database, and the first such call creates or upgrades the
     * schema through onCreate or onUpgrade.
     */
    private fun isDatabaseConnected(): Boolean {
        val kq = this.writableDatabase != null && this.readableDatabase != null
        if (!kq) Log.v("tvddddd","Chua ket noi DB")
        return kq
    }
}
