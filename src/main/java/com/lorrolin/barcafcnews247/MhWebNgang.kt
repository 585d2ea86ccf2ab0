package com.lorrolin.barcafcnews247

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity

/**
 * Landscape page for More menu entries marked ngang: "Type" is its name, "Data" its address.
 */
class MhWebNgang : AppCompatActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            enableEdgeToEdge()
        }
        super.onCreate(savedInstanceState)
        moManHinh(R.layout.mh_ngang)

        findViewById<Button>(R.id.bTroVe).setOnClickListener { finish() }
        findViewById<TextView>(R.id.lblTitle).text = intent.getStringExtra("Type")
        val webView: WebView = findViewById(R.id.webView)
        webView.webViewClient = WebViewClient()
        webView.settings.javaScriptEnabled = true
        webView.loadUrl(intent.getStringExtra("Data") ?: "")
    }
}
