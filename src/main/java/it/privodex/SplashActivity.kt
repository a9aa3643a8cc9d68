package it.privodex

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper

class SplashActivity : Activity() {

	// Set the duration of the splash screen
	private val SPLASH_TIME_OUT = 1000L

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.splash_layout)

		val newIntent = Intent(this@SplashActivity, MainActivity::class.java)
		if(this.intent.extras != null){
			// A missing key gives null, so the action check below fails.
			val urlNotifica = this.intent.extras!!.get("url_android")?.toString()
			val action = this.intent.extras!!.get("action")?.toString()
			// Only DEEP_LINK launches forward the url and action; any other launch starts
			// MainActivity with no extras.
			if(action == "DEEP_LINK"){
				newIntent.putExtra("url_android", urlNotifica)
				newIntent.putExtra("action", action)
			}
		}

		// Create a new Handler and post a Runnable to start the MainActivity
		// after the splash screen duration has elapsed
		Handler(Looper.getMainLooper()).postDelayed({
			startActivity(newIntent)
			finish() // Close the SplashActivity so it's not in the back stack
		}, SPLASH_TIME_OUT)
	}

}
