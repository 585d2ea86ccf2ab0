/*
 * This application class calls CheckRateApp.moUngDung with the application context at startup and
 * registers the high-importance "notification_channel_id" channel. It also installs MultiDex when
 * the base context is attached.
 */
package com.lorrolin.barcafcnews247

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication

class AppForRate : MultiDexApplication() {
	/**
	 * Override onCreate
	 */
	override
	fun onCreate() {
		super.onCreate()
		CheckRateApp.moUngDung(this.applicationContext)

		// Notification channels exist only from API 26. Creating an existing channel again with
		// the same values changes nothing, so it can repeat on every start.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			val notificationChannel =
				NotificationChannel("notification_channel_id", "Notification name", NotificationManager.IMPORTANCE_HIGH)
			val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
			notificationManager.createNotificationChannel(notificationChannel)
		}
	}
	override fun attachBaseContext(context: Context) {
		super.attachBaseContext(context)
		MultiDex.install(this)
	}
}
