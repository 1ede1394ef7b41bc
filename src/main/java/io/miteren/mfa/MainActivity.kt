/*
 * Hosts the app as a FragmentActivity. It installs the splash screen and asks for the notification
 * permission on Android 13 and above when it is not yet granted. It then sets Compose content that
 * passes itself and the activity-scoped view model to MiterenApp.
 */
package io.miteren.mfa

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.fragment.app.FragmentActivity
import io.miteren.mfa.ui.theme.MiterenTheme
import io.miteren.mfa.viewmodel.MainViewModel

/**
 * MiterenApp needs a FragmentActivity to show the biometric prompt.
 */
class MainActivity : FragmentActivity() {
    private val viewModel: MainViewModel by viewModels()
    /**
     * Registered as a field so the launcher exists before the activity starts. The result callback
     * is empty, so a refusal changes nothing here.
     */
    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen runs before super.onCreate, as the splash screen library requires.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        requestNotificationPermissionIfNeeded()
        enableEdgeToEdge()
        setContent {
            MiterenTheme {
                MiterenApp(activity = this, viewModel = viewModel)
            }
        }
    }

    private fun requestNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) return
        notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}
