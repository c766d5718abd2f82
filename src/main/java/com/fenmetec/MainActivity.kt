/*
 * Hosts the app's Compose navigation and sets up push notifications at startup. onCreate creates
 * the notification channel, fetches the FCM token and sends it to the backend, syncs the token,
 * asks for POST_NOTIFICATIONS if it is not granted, then sets the UI. The two chooser launchers
 * share one pending fileUploadCallback, which is handed the picked URIs once and then cleared. The
 * companion exposes the live activity between onCreate and onDestroy.
 */
package com.fenmetec

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.ValueCallback
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    companion object {
        const val TAG = "MainActivity"
        /**
         * Volatile so that a write made in onCreate or onDestroy is seen by code on other threads
         * that calls getInstance.
         */
        @Volatile
        private var instance: MainActivity? = null
        
        /**
         * Returns null before the first onCreate and after onDestroy, so callers must handle null.
         */
        fun getInstance(): MainActivity? = instance
    }
    
    // Permission request launcher; the result is not used
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
    }
    
    /**
     * One-shot slot: both launchers deliver to it and then set it to null, so it must be set again
     * before each launch, or the result is dropped.
     */
    var fileUploadCallback: ValueCallback<Array<Uri>>? = null
    
    // File chooser launcher for activity result (single file)
    internal val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        Log.d(TAG, "fileChooserLauncher callback: uri = $uri")
        // Hands the URIs over as a later message on the main looper instead of inside the result
        // callback itself.
        Handler(Looper.getMainLooper()).post {
            try {
                val uris = if (uri != null) {
                    arrayOf(uri)
                } else {
                    // If the picker is cancelled, uri is null and the callback gets an empty array
                    // (size 0) rather than no answer.
                    emptyArray<Uri>()
                }
                
                Log.d(TAG, "Calling fileUploadCallback with ${uris.size} URI(s)")
                fileUploadCallback?.onReceiveValue(uris)
                // Clearing after delivery keeps a later result from reaching a callback that has
                // already been answered.
                fileUploadCallback = null
                Log.d(TAG, "File upload callback completed")
            } catch (e: Exception) {
                Log.e(TAG, "Error in fileChooserLauncher callback", e)
                // Also cleared on failure, so the next chooser does not reuse a callback that
                // threw.
                fileUploadCallback = null
            }
        }
    }
    
    // File chooser launcher for multiple files
    internal val multipleFileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.GetMultipleContents()
    ) { uris: List<Uri> ->
        Log.d(TAG, "multipleFileChooserLauncher callback: ${uris.size} URI(s) selected")
        Handler(Looper.getMainLooper()).post {
            try {
                Log.d(TAG, "Calling fileUploadCallback with ${uris.size} URI(s)")
                // A cancelled pick arrives as an empty list and is passed on as an empty array.
                fileUploadCallback?.onReceiveValue(uris.toTypedArray())
                fileUploadCallback = null
                Log.d(TAG, "Multiple file upload callback completed")
            } catch (e: Exception) {
                Log.e(TAG, "Error in multipleFileChooserLauncher callback", e)
                fileUploadCallback = null
            }
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Launch markers logged at error level
        Log.e("🚀 APP_LAUNCH", "========== MAIN ACTIVITY STARTED ==========")
        Log.e("🚀 APP_LAUNCH", "Activity: ${this::class.java.simpleName}")
        Log.e("🚀 APP_LAUNCH", "Time: ${System.currentTimeMillis()}")
        
        Log.d(TAG, "onCreate: Activity created")
        
        // Store activity instance for access through the companion
        instance = this
        Log.d(TAG, "onCreate: Activity instance stored")
        
        // Create notification channel
        NotificationHelper.createNotificationChannel(this)
        
        // Initialize FCM token and send to backend
        initializeFCM()
        
        // Sync token with backend if needed
        TokenSyncHelper.syncTokenIfNeeded(this)
        
        // Request notification permission
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // The grant result is ignored; if the user denies, startup goes on the same way.
            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        
        enableEdgeToEdge()
        // The UI is set only after the notification and token setup calls have been started.
        setContent {
            AppNavigation()
        }
    }
    
    private fun initializeFCM() {
        // Use lifecycleScope to call suspend functions
        lifecycleScope.launch {
            try {
                // Get FCM token
                val token = FCMHelper.getToken()
                // With a null token nothing is sent; only an error is logged.
                if (token != null) {
                    Log.d(TAG, "FCM Token received")
                    // Send token to backend
                    FCMHelper.sendTokenToBackend(
                        this@MainActivity,
                        token,
                        "https://backend.example/api/users/fcm/register_fcm"
                    )
                } else {
                    Log.e(TAG, "Failed to get FCM token")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error initializing FCM", e)
            }
        }
    }
    
    override fun onDestroy() {
        Log.d(TAG, "onDestroy: Activity destroyed, clearing instance")
        super.onDestroy()
        // Cleared after super.onDestroy, so getInstance returns null once the activity is gone.
        instance = null
    }
}
