/*
 * Checks that XoaTinDeTai answers, on the main thread, with the second list minus the items whose
 * ids appear in the first.
 */
package com.lorrolin.barcafcnews247

import android.os.Looper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class XoaTinDeTaiTest : AppTest() {
    private fun news(id: Long) = ObjNews(JSONObject("""{"i":$id,"t":"t","m":"m","d":"d","l":"l"}"""))

    @Test
    fun filterDropsArchivedItemsKeepsOrderAndAnswersOnTheMainThread() {
        var result: List<Long>? = null
        var onMain = false
        // Ids 2 and 4 are in the first list, so 5,4,3,2,1 becomes 5,3,1. The answer can come
        // later, so waitFor polls for it.
        XoaTinDeTai(arrayListOf(news(2), news(4)), arrayListOf(news(5), news(4), news(3), news(2), news(1)), object : XoaTinDeTai.TraVeTin {
            override fun traVe(arr: ArrayList<ObjNews>) {
                onMain = Looper.myLooper() == Looper.getMainLooper()
                result = arr.map { it.id }
            }
        })
        waitFor("filter") { result != null }
        assertEquals(listOf(5L, 3, 1), result)
        assertTrue(onMain)
    }
}
