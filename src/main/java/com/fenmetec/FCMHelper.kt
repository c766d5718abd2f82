/*
 * Gets the Firebase Cloud Messaging token and posts it as JSON to a backend URL, with a Cookie
 * header for the session. A token is recorded in SharedPreferences only after a 2xx answer, and
 * TokenSyncHelper reads that record to skip resending at launch. Both methods turn failures into
 * log lines: getToken returns null, and sendTokenToBackend returns normally without recording
 * anything.
 */
package com.fenmetec

import android.content.Context
import android.util.Log
import android.webkit.CookieManager
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

object FCMHelper {
    private const val TAG = "FCMHelper"
    /**
     * PREFS_NAME and KEY_SYNCED_TOKEN are shared with TokenSyncHelper, which reads the last
     * accepted token from the same file and key.
     */
    const val PREFS_NAME = "fcm_prefs"
    const val KEY_SYNCED_TOKEN = "synced_token"

    /** The FCM token, or null when it can't be had. */
    suspend fun getToken(): String? = try {
        // await suspends until the Play services task completes; a failed task throws here and is
        // turned into null.
        FirebaseMessaging.getInstance().token.await()
    } catch (e: Exception) {
        Log.e(TAG, "Error getting FCM token", e)
        null
    }

    /**
     * POSTs the token to the backend with the given cookies, else the WebView's cookies for url;
     * a 2xx answer records it as the synced token.
     */
    suspend fun sendTokenToBackend(context: Context, token: String, url: String, cookies: String? = null) =
        withContext<Unit>(Dispatchers.IO) {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                (cookies ?: CookieManager.getInstance().getCookie(url))?.let {
                    connection.setRequestProperty("Cookie", it)
                }
                // Closing the stream finishes the body, for example {"fcm_token":"abc"}; every
                // request property must be set before this point.
                connection.outputStream.use {
                    it.write(JSONObject().put("fcm_token", token).toString().toByteArray())
                }
                // Reading responseCode waits for the answer; a 403 comes back as a number here
                // rather than as an exception.
                val code = connection.responseCode
                connection.disconnect()
                // Only 200..299 marks the token as synced, so a refused token is sent again by the
                // next launch sync.
                if (code in 200..299) {
                    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                        .putString(KEY_SYNCED_TOKEN, token).apply()
                    Log.d(TAG, "FCM token sent to backend")
                } else {
                    Log.e(TAG, "Backend answered $code to the FCM token")
                }
            } catch (e: Exception) {
                // Network or URL errors land here, leaving the synced token unchanged.
                Log.e(TAG, "Error sending FCM token to backend", e)
            }
        }
}
