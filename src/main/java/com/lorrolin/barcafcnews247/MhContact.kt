/*
 * Shows the contact screen with a back button, an email row and a feedback button. onCreate
 * requests the action-bar feature before any content is set, hides whichever action bar exists,
 * keeps the screen on and inflates the layout. On Android 15 and later it draws edge to edge and
 * pads the root view by the system insets. loadControls then wires the three controls, and the
 * email row copies the address and confirms it with a toast.
 */
package com.lorrolin.barcafcnews247

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

class MhContact : AppCompatActivity() {

    @SuppressLint("WrongConstant")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge drawing and the insets padding below are both limited to the same API
        // level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            enableEdgeToEdge()
        }
        super.onCreate(savedInstanceState)
        // requestFeature must run before setContentView, because features cannot be requested once
        // content has been added.
        this.window.requestFeature(Window.FEATURE_ACTION_BAR)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        try {
            this.supportActionBar?.hide()
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
        try {
            this.actionBar?.hide()
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
        setContentView(R.layout.mh_contact)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Pads the root view so content clears the system bars and display cutout: left, right
            // and bottom come from those insets, and top is the status bar height.
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main_view)) { v, insets ->
                val systemBars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                            or WindowInsetsCompat.Type.displayCutout()
                )
                @Suppress("DEPRECATION")
                val statusBarHeight =
                    window.decorView.rootWindowInsets.getInsets(WindowInsets.Type.statusBars()).top

                v.setPadding(systemBars.left, statusBarHeight, systemBars.right, systemBars.bottom)
                // Returning CONSUMED stops the insets from being passed on to child views, so they
                // are not padded again.
                WindowInsetsCompat.CONSUMED
            }
        }
        loadControls()
    }

    private fun loadControls() {
        val bTroVe: Button = findViewById(R.id.bTroVe)
        bTroVe.setOnClickListener { finish() }

        val email: LinearLayout = findViewById(R.id.email)
        // Passes the address and a label to the clipboard helper, then shows the same label as a
        // toast.
        email.setOnClickListener {
            Utilities.setClipboard(
                this@MhContact, getString(R.string.mail_addr),
                getString(R.string.copied_mail_label))
            Toast.makeText(
                this@MhContact, getString(R.string.copied_mail_label),
                Toast.LENGTH_SHORT
            ).show()
        }

        val btnFeedback: Button = findViewById(R.id.btnFeedback)
        btnFeedback.setOnClickListener { Utilities.feedbackEmail(this) }

    }
}
