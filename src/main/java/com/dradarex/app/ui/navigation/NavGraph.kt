/*
 * Wires the app's screens into a Compose navigation host and picks the first screen from the
 * authentication state that AuthRepository exposes. Each destination builds its view model from
 * the shared repositories passed in. It also turns the screen's callbacks into calls on the single
 * NavHostController. After a successful step, most forward moves pop the screen that triggered
 * them, so Back cannot return to it. The video player route carries the lecture id and title as
 * arguments, and the title is URL-decoded before it is shown.
 */
package com.dradarex.app.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.dradarex.app.data.repository.AuthRepository
import com.dradarex.app.data.repository.AuthState
import com.dradarex.app.data.repository.ContentRepository
import com.dradarex.app.ui.screens.forgotpassword.ForgotPasswordScreen
import com.dradarex.app.ui.screens.forgotpassword.ForgotPasswordViewModel
import com.dradarex.app.ui.screens.lectures.LectureListScreen
import com.dradarex.app.ui.screens.lectures.LectureListViewModel
import com.dradarex.app.ui.screens.login.LoginScreen
import com.dradarex.app.ui.screens.login.LoginViewModel
import com.dradarex.app.ui.screens.player.VideoPlayerScreen
import com.dradarex.app.ui.screens.player.VideoPlayerViewModel
import com.dradarex.app.ui.screens.setup.AccountSetupScreen
import com.dradarex.app.ui.screens.setup.AccountSetupViewModel
import com.dradarex.app.ui.screens.token.TokenEntryScreen
import com.dradarex.app.ui.screens.token.TokenEntryViewModel
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

/**
 * Every destination below shares these three parameters: view models receive the repositories, and
 * callbacks navigate through navController.
 */
@Composable
fun AppNavGraph(
    navController: NavHostController,
    authRepository: AuthRepository,
    contentRepository: ContentRepository
) {
    // collectAsState makes this composable recompose whenever authState emits, so startDestination
    // is recomputed each time; the when has no else branch, so it compiles only if these three
    // cases cover every AuthState.
    val authState by authRepository.authState.collectAsState()

    // Determine start destination
    val startDestination = when (authState) {
        is AuthState.LoggedIn -> Screen.LectureList.route
        is AuthState.SetupPending -> Screen.AccountSetup.route
        is AuthState.LoggedOut -> Screen.Login.route
    }

    // After the start screen, moves between destinations come only from the screen callbacks
    // below, not from authState.
    NavHost(
        navController = navController,
        startDestination = startDestination
    ) {
        // ── Token Verification / Registration ──
        composable(Screen.TokenEntry.route) {
            // The viewModel initializer runs only when this back stack entry has no
            // TokenEntryViewModel yet, so the repository is injected once per entry and the
            // instance survives recomposition.
            val viewModel: TokenEntryViewModel = viewModel {
                TokenEntryViewModel(authRepository)
            }
            TokenEntryScreen(
                viewModel = viewModel,
                contentRepository = contentRepository,
                onVerified = {
                    navController.navigate(Screen.AccountSetup.route) {
                        // Removing TokenEntry from the back stack means Back from account setup
                        // cannot reopen token verification.
                        popUpTo(Screen.TokenEntry.route) { inclusive = true }
                    }
                },
                onLoginClicked = {
                    navController.navigate(Screen.Login.route)
                }
            )
        }

        // ── Account Setup ──
        composable(Screen.AccountSetup.route) {
            val viewModel: AccountSetupViewModel = viewModel {
                AccountSetupViewModel(authRepository)
            }
            AccountSetupScreen(
                viewModel = viewModel,
                onAccountCreated = {
                    navController.navigate(Screen.LectureList.route) {
                        // Setup is popped so Back from the lecture list cannot reopen the account
                        // setup form.
                        popUpTo(Screen.AccountSetup.route) { inclusive = true }
                    }
                }
            )
        }

        // ── Login ──
        composable(Screen.Login.route) {
            val viewModel: LoginViewModel = viewModel {
                LoginViewModel(authRepository)
            }
            LoginScreen(
                viewModel = viewModel,
                contentRepository = contentRepository,
                onLoginSuccess = {
                    navController.navigate(Screen.LectureList.route) {
                        // Login is popped so Back from the lecture list does not return to the
                        // login form.
                        popUpTo(Screen.Login.route) { inclusive = true }
                    }
                },
                onNeedsSetup = {
                    navController.navigate(Screen.TokenEntry.route)
                },
                onForgotPassword = {
                    navController.navigate(Screen.ForgotPassword.route)
                }
            )
        }

        // ── Forgot Password ──
        composable(Screen.ForgotPassword.route) {
            val viewModel: ForgotPasswordViewModel = viewModel {
                ForgotPasswordViewModel(authRepository)
            }
            ForgotPasswordScreen(
                viewModel = viewModel,
                onBack = { navController.popBackStack() },
                onResetSuccess = {
                    // Return to login, removing the forgot-password screen from the back stack
                    navController.navigate(Screen.Login.route) {
                        popUpTo(Screen.ForgotPassword.route) { inclusive = true }
                    }
                }
            )
        }

        // ── Lecture List ──
        composable(Screen.LectureList.route) {
            val viewModel: LectureListViewModel = viewModel {
                // This destination is the only one whose view model receives both repositories.
                LectureListViewModel(contentRepository, authRepository)
            }
            LectureListScreen(
                viewModel = viewModel,
                onLectureSelected = { lectureId, title ->
                    navController.navigate(Screen.VideoPlayer.createRoute(lectureId, title))
                },
                onLoggedOut = {
                    navController.navigate(Screen.Login.route) {
                        // popUpTo(0) with inclusive clears every entry, leaving Login as the root
                        // after logout.
                        popUpTo(0) { inclusive = true }
                    }
                }
            )
        }

        // ── Video Player ──
        composable(
            route = Screen.VideoPlayer.route,
            arguments = listOf(
                navArgument("lectureId") { type = NavType.StringType },
                navArgument("lectureTitle") { type = NavType.StringType }
            )
        ) { backStackEntry ->
            val lectureId = backStackEntry.arguments?.getString("lectureId") ?: ""
            // If an argument is missing, the id falls back to an empty string and the title to
            // "Lecture"; both values are passed on unchanged.
            val lectureTitle = backStackEntry.arguments?.getString("lectureTitle") ?: "Lecture"

            // Decoding uses UTF-8, so "Intro%20to%2BECG" becomes "Intro to+ECG", and a plain '+'
            // becomes a space.
            val decodedTitle = try {
                URLDecoder.decode(lectureTitle, StandardCharsets.UTF_8.toString())
            } catch (e: Exception) {
                // If decoding throws, for example on a malformed percent sequence, the raw title
                // is shown instead.
                lectureTitle
            }

            // The view model gets only the content repository; lectureId and the decoded title
            // reach VideoPlayerScreen as parameters.
            val viewModel: VideoPlayerViewModel = viewModel {
                VideoPlayerViewModel(contentRepository)
            }
            VideoPlayerScreen(
                viewModel = viewModel,
                contentRepository = contentRepository,
                lectureId = lectureId,
                lectureTitle = decodedTitle,
                onBack = { navController.popBackStack() }
            )
        }
    }
}
