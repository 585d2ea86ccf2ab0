package com.lorrolin.barcafcnews247

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView
import com.squareup.picasso.PicassoProvider
import newsserver.NewsServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.nio.file.Path
import java.time.Duration

/**
 * The run command's launcher (not a test: its name keeps it out of `mvn test`). It starts the news
 * server stand-in with the sample data, lets Robolectric create the manifest's application and
 * launcher activity as the host does, waits for the list, prints the home screen and writes
 * target/home-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    @Test
    fun run() {
        // Port 0 picks a free port; the data path is relative to the working directory.
        val server = NewsServer.start(0, Path.of("stubs/news-server/news-data.json"))
        useServer(server.port())
        // Picasso takes its context from this provider; the authority is the app id plus Picasso's
        // suffix.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.lorrolin.barcafcnews247.com.squareup.picasso")
        val app = RuntimeEnvironment.getApplication()
        // The activity comes from the manifest's launcher entry, not a fixed class.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<Activity>
        val home = Robolectric.buildActivity(cls, launch).setup().get() as MhHome
        // The list needs a round trip to the server, hence the 30 s limit.
        waitFor("news list", 30000) { home.dsTin?.isNotEmpty() == true }
        // A moment more for Picasso's images.
        repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(25) }

        println("== " + home.findViewById<TextView>(R.id.lblTitle).text + " ==")
        for (i in 0 until home.lvTin.adapter.count) {
            val row = home.lvTin.adapter.getView(i, null, home.lvTin)
            println("${i + 1}. " + row.findViewById<TextView>(R.id.lblTitle).text)
            println("   " + row.findViewById<TextView>(R.id.lblTime).text)
            val des = row.findViewById<TextView>(R.id.lblDes).text
            if (des.isNotEmpty()) println("   " + des)
        }
        val root = home.window.decorView
        // Uses the decor view's laid-out size, which setup() produced.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // PNG is lossless, so the quality 100 is ignored.
        File("target/home-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to target/home-screen.png")
        server.stop()
    }
}
