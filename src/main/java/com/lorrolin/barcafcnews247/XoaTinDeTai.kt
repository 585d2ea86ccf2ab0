/*
 * Runs on a background task a filter that keeps the entries of `list` whose id matches no entry in
 * `archived`, in their original order. The result is handed to `TraVeTin.traVe` in
 * `onPostExecute`. Creating the object starts the task, because `init` calls `execute`.
 */
package com.lorrolin.barcafcnews247

import com.lorrolin.barcafcnews247.async.AsyncTask
import org.json.JSONException

class XoaTinDeTai(private val archived: ArrayList<ObjNews>, private val list: ArrayList<ObjNews>,
                   private val traVeTin: TraVeTin) : AsyncTask<Void, Void, ArrayList<ObjNews>>() {

    override fun onBackgroundError(e: Exception) {

    }

    override fun doInBackground(input: Void?): ArrayList<ObjNews> {
        val nList = ArrayList<ObjNews>()
        // For example, ids [1, 2, 3] checked against archived [2] give [1, 3]. Duplicate ids in
        // `list` are kept.
        outer@ for (i in list.indices) {
            val le = list[i]
            try {
                val id = le.id
                for (a in archived.indices) {
                    // skip news already in the archive
                    if (archived[a].id == id) continue@outer
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            nList.add(le)
        }

        return nList
    }

    override fun onPostExecute(res: ArrayList<ObjNews>) {
        super.onPostExecute(res)

        traVeTin.traVe(res)

    }

    /**
     * Constructing the object is enough to start the work.
     */
    init {
        execute()
    }

    interface TraVeTin {
        fun traVe(arr: ArrayList<ObjNews>)
    }
}
