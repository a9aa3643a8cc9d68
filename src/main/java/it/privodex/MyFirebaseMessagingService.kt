/*
 * Turns each incoming Firebase push message into a system notification that reopens MainActivity.
 * onMessageReceived hands the message to sendNotification. That method copies url_android and
 * action from the data payload into the launch intent, wraps the intent in a PendingIntent, and
 * builds the notification from the payload's title and body. On Android O and later the channel is
 * created before each post. Every post uses id 0, so a new message replaces the one shown before.
 */
package it.privodex

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService()  {
	var pendingUrlNotifica: PendingIntent? = null
	/**
	 * Last url_android value read from a data payload; it is null if the key was absent.
	 */
	var urlNotifica: String? = null
	override fun onMessageReceived(remoteMessage: RemoteMessage) {
		super.onMessageReceived(remoteMessage)

		sendNotification(remoteMessage)
	}



	private fun sendNotification(remoteMessage: RemoteMessage) {
		Log.e("Notifica", remoteMessage.data.toString())

		val intent = Intent(applicationContext, MainActivity::class.java)

		// Extras and flags are set only when the data payload is non-empty; otherwise MainActivity
		// is launched with no extras.
		if(remoteMessage.data.values.isNotEmpty()){
			// An absent url_android or action is handed on as null.
			urlNotifica = remoteMessage.data["url_android"]
			val action = remoteMessage.data["action"]
			intent.putExtra("url_android", urlNotifica)
			intent.putExtra("action", action)
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
			Log.e("URL Notifica", urlNotifica.toString())
		}
		// Request code 0 with FLAG_UPDATE_CURRENT makes every message share one PendingIntent, and
		// each new message's extras replace the old ones.
		val intePendingIntent = PendingIntent.getActivity(this , 0 , intent ,
			PendingIntent.FLAG_UPDATE_CURRENT)

		val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
		val notificationBuilder = NotificationCompat.Builder(this, "push_notification01")
			.setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.ic_notification2))
			.setSmallIcon(R.drawable.ic_notification)
			.setContentText( remoteMessage.notification?.body)
			.setContentTitle(remoteMessage.notification?.title)
			.setSound(soundUri)
			.setPriority(NotificationCompat.PRIORITY_HIGH)
			.setAutoCancel(true)

		notificationBuilder.setContentIntent(intePendingIntent)


		val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
		// Both branches create the channel and post the same way; this one only sets the same
		// large icon again when the payload names an icon.
		if(remoteMessage.notification?.icon != null){
			notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.ic_notification2))

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				notificationManager.createNotificationChannel(NotificationChannel("push_notification01", "push_notification", NotificationManager.IMPORTANCE_HIGH))
			}
			notificationManager.notify(0, notificationBuilder.build())

		}
		else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				notificationManager.createNotificationChannel(
					NotificationChannel(
						"push_notification01",
						"push_notification",
						NotificationManager.IMPORTANCE_HIGH
					)
				)
			}
			notificationManager.notify(0, notificationBuilder.build())
		}
	}
}
