/*
 * Holds the state of one Google sign-in. signInKotlin checks the client ID, Play services and the
 * current activity, stores the success and fail callbacks in shared fields, and launches
 * GoogleSignInActivity. That activity later calls handleActivityResult, which turns the returned
 * intent into SignInSuccess or SignInFail, invokes the matching stored callback and clears both
 * fields. The order matters, because the callbacks must be stored before the activity can deliver
 * a result.
 */
package uts.sdk.modules.daltetraGoogleSignin

import android.app.Activity
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import io.dcloud.uts.UTSAndroid

object GoogleSignInNative {
    data class SignInSuccess(
        val idToken: String,
        val userId: String? = null,
        val email: String? = null,
        val displayName: String? = null,
        val photoUrl: String? = null
    )

    data class SignInFail(
        val errCode: Int,
        val errMsg: String
    )

    private const val REQUEST_CODE: Int = 9101
    /**
     * Set only in signInKotlin just before launch. Cleared when launching throws and in
     * handleActivityResult's finally block.
     */
    private var pendingResolve: ((SignInSuccess) -> Unit)? = null
    private var pendingReject: ((SignInFail) -> Unit)? = null

    val requestCode: Int
        get() = REQUEST_CODE

    fun isGmsAvailableKotlin(): Boolean {
        // Prefers the current uni activity and falls back to the application context. With
        // neither, it reports unavailable instead of throwing.
        val context = UTSAndroid.uniActivity ?: UTSAndroid.getAppContext() ?: return false
        return GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
    }

    fun signInKotlin(
        serverClientId: String,
        onSuccess: (SignInSuccess) -> Unit,
        onFail: (SignInFail) -> Unit
    ) {
        try {
            if (serverClientId.isBlank()) {
                onFail(SignInFail(102, "serverClientId is required"))
                return
            }

            // Checks run in a fixed order: blank ID (102), Play services (105), then activity
            // (101). For example, a blank ID on a device without Play services reports 102.
            if (!isGmsAvailableKotlin()) {
                onFail(SignInFail(105, "Google Play services is not available"))
                return
            }
            val activity = UTSAndroid.uniActivity ?: run {
                onFail(SignInFail(101, "Activity is not available"))
                return
            }

            pendingResolve = onSuccess
            pendingReject = onFail

            val intent = Intent(activity, GoogleSignInActivity::class.java)
            intent.putExtra(GoogleSignInActivity.EXTRA_SERVER_CLIENT_ID, serverClientId)
            activity.startActivity(intent)
        } catch (e: Exception) {
            // The stored callbacks are cleared before onFail, so a result that arrives later finds
            // nothing to call.
            clearCallbacks()
            onFail(SignInFail(999, e.message ?: "Google sign-in failed"))
        }
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_CODE) {
            return
        }

        val resolve = pendingResolve
        val reject = pendingReject
        try {
            // Both a non-OK result and a null intent map to the cancel error 106 before the task
            // is read.
            if (resultCode != Activity.RESULT_OK || data == null) {
                reject?.invoke(SignInFail(106, "Google sign-in was cancelled"))
                return
            }

            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            // getResult throws ApiException when sign-in failed, and the catch below turns its
            // status code into errCode.
            val account = task.getResult(ApiException::class.java)
            val idToken = account.idToken
            // An account whose ID token is null or blank fails with 110 instead of resolving with
            // an empty token.
            if (idToken.isNullOrBlank()) {
                reject?.invoke(SignInFail(110, "Google idToken is missing"))
                return
            }

            resolve?.invoke(
                SignInSuccess(
                    idToken = idToken,
                    userId = account.id,
                    email = account.email,
                    displayName = account.displayName,
                    photoUrl = account.photoUrl?.toString()
                )
            )
        } catch (e: ApiException) {
            reject?.invoke(SignInFail(e.statusCode, e.message ?: "Google sign-in failed"))
        } catch (e: Exception) {
            reject?.invoke(SignInFail(999, e.message ?: "Google sign-in failed"))
        } finally {
            // Runs after every branch, including the early returns, so each stored callback pair
            // is used for at most one result.
            clearCallbacks()
        }
    }

    private fun clearCallbacks() {
        pendingResolve = null
        pendingReject = null
    }
}
