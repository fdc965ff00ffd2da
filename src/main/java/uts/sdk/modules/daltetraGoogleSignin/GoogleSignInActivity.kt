/*
 * Hosts the Google sign-in screen. It reads the server client ID from its intent and builds
 * options that request email and an ID token for that ID. It then starts the client's sign-in
 * intent and forwards whatever comes back to GoogleSignInNative.handleActivityResult before
 * finishing.
 */
package uts.sdk.modules.daltetraGoogleSignin

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions

class GoogleSignInActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val serverClientId = intent.getStringExtra(EXTRA_SERVER_CLIENT_ID)
        if (serverClientId.isNullOrBlank()) {
            // Sending the module's own request code with RESULT_CANCELED makes the stored fail
            // callback receive the cancel error (106), and the callbacks are cleared, so the
            // caller is not left waiting.
            GoogleSignInNative.handleActivityResult(GoogleSignInNative.requestCode, RESULT_CANCELED, null)
            finish()
            return
        }
        // A recreated activity still waits for the sign-in that it started before.
        if (savedInstanceState != null) return

        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestIdToken(serverClientId)
            .build()
        val client = GoogleSignIn.getClient(this, options)
        startActivityForResult(client.signInIntent, GoogleSignInNative.requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is forwarded, because handleActivityResult itself ignores request codes
        // other than its own.
        GoogleSignInNative.handleActivityResult(requestCode, resultCode, data)
        finish()
    }

    companion object {
        const val EXTRA_SERVER_CLIENT_ID: String = "serverClientId"
    }
}
