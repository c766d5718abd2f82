/*
 * Registers the app's only notification channel, at default importance, with its name and
 * description taken from string resources. Registering a channel whose id already exists only
 * updates its name and description, so calling this at every launch keeps the same channel.
 */
package com.fenmetec

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

object NotificationHelper {
    /** Also named in AndroidManifest.xml as Firebase's default notification channel. */
    const val CHANNEL_ID = "fenmetec_notifications"

    fun createNotificationChannel(context: Context) {
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = context.getString(R.string.notification_channel_description)
        }
        // When no NotificationManager is returned, nothing is registered and no error is raised.
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }
}
