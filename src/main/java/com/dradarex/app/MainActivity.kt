package com.dradarex.app

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.dradarex.app.data.repository.AuthRepository
import com.dradarex.app.data.repository.ContentRepository
import com.dradarex.app.ui.theme.DradarexTheme
import com.dradarex.app.ui.theme.darkBackground

/**
 * The repositories are created in onCreate, so each activity recreation (for example, on rotation)
 * builds new instances rather than reusing earlier ones.
 */
class MainActivity : ComponentActivity() {

    private lateinit var authRepository: AuthRepository
    private lateinit var contentRepository: ContentRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Secure Flag: Prevents screenshots and screen recordings
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )

        // Runs before setContent so the Compose content lays out behind the system bars from the
        // first frame.
        enableEdgeToEdge()
        
        authRepository = AuthRepository(this)
        contentRepository = ContentRepository(this)

        setContent {
            DradarexTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = darkBackground
                ) {
                    // Both lateinit fields are assigned above this call, so the content always
                    // receives initialized repositories.
                    MainScreenContent(authRepository, contentRepository)
                }
            }
        }
    }
}
