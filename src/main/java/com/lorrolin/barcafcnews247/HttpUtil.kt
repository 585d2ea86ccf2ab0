package com.lorrolin.barcafcnews247

import androidx.appcompat.app.AppCompatActivity
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * Each call builds its own client, and the returned call can be cancelled by the caller.
 */
@Suppress("DEPRECATION")
class HttpUtil {
    interface TraVeHttp {
        fun traVe(value: String?)
    }

    /**
     * Raw asynchronous GET; the callback runs on an OkHttp worker thread, not the UI thread.
     */
    fun get(url: String, callback: Callback): Call {
        val request = Request.Builder()
            .url(url)
            .build()

        val call = OkHttpClient().newCall(request)
        call.enqueue(callback)
        return call
    }

    // Delivers the body of a 200 response, or null, on the UI thread
    fun get(context: AppCompatActivity, url: String, traVeHttp: TraVeHttp) {
        // Each result goes to the listener and activity of its own call, even when a second call
        // starts before the first finishes.
        get(url, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                context.runOnUiThread {
                    traVeHttp.traVe(null)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                var html:String?
                try {
                    val responseCode = response.code
                    // Any status other than 200, including other 2xx codes, yields null; a read
                    // error also yields null.
                    html = if(responseCode == 200) {
                        response.body?.string()
                    } else {
                        response.close()
                        null
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    html = null
                }
                context.runOnUiThread {
                    traVeHttp.traVe(html)
                }
            }
        })
    }
}
