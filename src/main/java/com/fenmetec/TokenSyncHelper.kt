package com.fenmetec

import android.content.Context
import android.util.Log
import android.webkit.CookieManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object TokenSyncHelper {
    private const val TAG = "TokenSyncHelper"

    /**
     * Sends the FCM token to the backend when the user is logged in (a Django sessionid cookie,
     * given or in CookieManager). Without given cookies (the launch) a token already synced is
     * not sent again.
     */
    fun syncTokenIfNeeded(context: Context, cookies: String? = null) = CoroutineScope(Dispatchers.Main).launch {
        val token = FCMHelper.getToken() ?: return@launch
        val sessionCookies = cookies ?: CookieManager.getInstance().getCookie(BACKEND_URL)
        if (sessionCookies?.split(";")?.any { it.trim().startsWith("sessionid=") } != true) {
            Log.d(TAG, "No session cookie: not logged in, token not synced")
            return@launch
        }
        val syncedToken = context.getSharedPreferences(FCMHelper.PREFS_NAME, Context.MODE_PRIVATE)
            .getString(FCMHelper.KEY_SYNCED_TOKEN, null)
        if (cookies == null && token == syncedToken) {
            Log.d(TAG, "Token already synced")
            return@launch
        }
        FCMHelper.sendTokenToBackend(context, token, "$BACKEND_URL/api/users/fcm/register_fcm", sessionCookies)
    }
}
