/*
 * Hosts the Compose UI in a single activity that blocks screen capture, builds the auth and
 * content repositories, and passes them to MainScreenContent. That composable shows only a PIN
 * lock screen while a PIN is enabled and stored. Once unlocked, it collects SecurityEventBus
 * events and turns session kicks, device mismatches and account blocks into dialogs. It then draws
 * the navigation graph. The dialogs are driven by remembered Compose state, so an event only flips
 * a value and the next recomposition shows the matching dialog.
 */
package com.dradarex.app

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.navigation.compose.rememberNavController
import com.dradarex.app.core.security.SecurityEvent
import com.dradarex.app.core.security.SecurityEventBus
import com.dradarex.app.data.repository.AuthRepository
import com.dradarex.app.data.repository.ContentRepository
import com.dradarex.app.ui.navigation.AppNavGraph
import com.dradarex.app.ui.navigation.Screen
import com.dradarex.app.ui.theme.DarkBackground
import com.dradarex.app.ui.theme.DradarexTheme
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Both repositories are assigned in onCreate before setContent, which reads them, so they are
     * always set by the time the UI composes.
     */
    private lateinit var authRepository: AuthRepository
    private lateinit var contentRepository: ContentRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Secure Flag: Prevents screenshots and screen recordings
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )

        enableEdgeToEdge()
        
        // Each activity instance builds its own repositories, so an activity that is recreated
        // gets fresh ones.
        authRepository = AuthRepository(this)
        contentRepository = ContentRepository(this)

        setContent {
            DradarexTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = DarkBackground
                ) {
                    MainScreenContent(authRepository, contentRepository)
                }
            }
        }
    }
}

/**
 * Composable content that has access to NavController for handling
 * session kicks and device mismatches from SecurityEventBus.
 */
@Composable
fun MainScreenContent(
    authRepository: com.dradarex.app.data.repository.AuthRepository,
    contentRepository: com.dradarex.app.data.repository.ContentRepository
) {
    val navController = rememberNavController()
    val scope = rememberCoroutineScope()
    
    // Session kick state
    var sessionKickedReason by remember { mutableStateOf<String?>(null) }
    // A non-null value shows the blocked dialog. It stays until the user acknowledges it.
    var accountBlockedReason by remember { mutableStateOf<String?>(null) }
    
    // Re-verification dialog state
    var showReverifyDialog by remember { mutableStateOf(false) }
    // A true value moves the dialog from the send step to the code-entry step. Loading and error
    // are reset at the start of every request.
    var reverifyOtpSent by remember { mutableStateOf(false) }
    var reverifyLoading by remember { mutableStateOf(false) }
    var reverifyError by remember { mutableStateOf<String?>(null) }

    // ============================================================
    // PIN GATEKEEPER LOGIC
    // ============================================================
    val isPinRequired = authRepository.isPinEnabled && authRepository.hasPin()
    // remember has no key, so the lock state is fixed by the PIN settings at first composition.
    // Enabling a PIN later does not relock the app until this state is lost.
    var isAppUnlocked by remember { mutableStateOf(!isPinRequired) }

    // The early return means that, while locked, no security events are collected, no dialogs show
    // and the navigation graph is not built. All of these start only after unlocking.
    if (!isAppUnlocked) {
        com.dradarex.app.ui.screens.pin.PinLockScreen(
            authRepository = authRepository,
            onPinVerified = { isAppUnlocked = true },
            onLogoutConfirmed = { 
                // User chose to logout from PinLockScreen
                isAppUnlocked = true // Unlock gatekeeper
                // Clearing the session sets LoggedOut, so the graph, set up only now, starts at Login.
                authRepository.handleSessionKick()
            }
        )
        // Stop here if locked
        return
    }

    
    // Listen for security events
    LaunchedEffect(Unit) {
        // The Unit key starts one collector for the life of this composition. Each handler just
        // sets state, so a repeated event overwrites the previous reason.
        SecurityEventBus.events.collectLatest { event ->
            when (event) {
                is SecurityEvent.SessionKicked -> {
                    sessionKickedReason = event.reason
                }
                is SecurityEvent.DeviceMismatch -> {
                    showReverifyDialog = true
                }
                is SecurityEvent.AccountBlocked -> {
                    accountBlockedReason = event.reason
                    // For a block, the local session is cleared right away, but navigation to
                    // Login waits for the user to acknowledge.
                    authRepository.handleAccountBlocked()
                }
            }
        }
    }
    
    // Account blocked dialog
    accountBlockedReason?.let { reason ->
        com.dradarex.app.ui.components.AccountBlockedDialog(
            reason = reason,
            onAcknowledge = {
                accountBlockedReason = null
                navController.navigate(Screen.Login.route) {
                    // popUpTo(0) with inclusive clears the whole back stack, so Back cannot return
                    // to screens that needed the old session.
                    popUpTo(0) { inclusive = true }
                }
            }
        )
    }

    // Session kicked dialog
    sessionKickedReason?.let { reason ->
        com.dradarex.app.ui.components.SessionKickDialog(
            reason = reason,
            onAcknowledge = {
                sessionKickedReason = null
                // Clear local session and navigate to login
                authRepository.handleSessionKick()
                navController.navigate(Screen.Login.route) {
                    // Unlike a block, a kicked session is only cleared here, when the user
                    // acknowledges the dialog.
                    popUpTo(0) { inclusive = true }
                }
            }
        )
    }
    
    // Re-verification dialog
    if (showReverifyDialog) {
        com.dradarex.app.ui.components.ReverifyDialog(
            isLoading = reverifyLoading,
            error = reverifyError,
            otpSent = reverifyOtpSent,
            onSendOtp = {
                scope.launch {
                    // The old error is cleared before the request, so it does not stay visible
                    // while the new request is running.
                    reverifyLoading = true
                    reverifyError = null
                    authRepository.requestReverificationOtp()
                        .onSuccess { 
                            reverifyLoading = false
                            reverifyOtpSent = true
                        }
                        .onFailure { 
                            reverifyLoading = false
                            // The fixed text covers exceptions that carry no message.
                            reverifyError = it.message ?: "Failed to send OTP"
                        }
                }
            },
            onVerifyOtp = { otp ->
                scope.launch {
                    reverifyLoading = true
                    reverifyError = null
                    authRepository.verifyReverificationOtp(otp)
                        .onSuccess {
                            reverifyLoading = false
                            // On success the dialog closes and otpSent resets, so the next device
                            // mismatch starts again at the send step.
                            showReverifyDialog = false
                            reverifyOtpSent = false
                        }
                        .onFailure {
                            reverifyLoading = false
                            reverifyError = it.message ?: "Failed to verify OTP"
                        }
                }
            },
            onDismiss = {
                showReverifyDialog = false
                reverifyOtpSent = false
                reverifyError = null
            }
        )
    }
    
    // Main navigation
    AppNavGraph(
        navController = navController,
        authRepository = authRepository,
        contentRepository = contentRepository
    )
}
