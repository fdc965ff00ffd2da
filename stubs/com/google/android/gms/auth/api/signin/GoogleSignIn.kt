// Stand-in for Google sign-in (play-services-auth, served only as an AAR whose sign-in needs the Play
// services app and Google's servers). The sign-in intent opens the device's account chooser and
// carries the server client id as the extra "serverClientId". The chooser's answer carries the
// account: its email as AccountManager.KEY_ACCOUNT_NAME, with the extras "idToken", "id",
// "displayName" and "photoUrl"; an answer without an account carries the extra "statusCode".
package com.google.android.gms.auth.api.signin

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

object GoogleSignIn {
  // GoogleSignInStatusCodes.SIGN_IN_FAILED, for an answer that names no status code.
  private const val SIGN_IN_FAILED = 12500

  fun getClient(activity: Activity, options: GoogleSignInOptions): GoogleSignInClient = GoogleSignInClient(options)

  fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
    val email = data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
      ?: return Task(null, ApiException(data?.getIntExtra("statusCode", SIGN_IN_FAILED) ?: SIGN_IN_FAILED))
    val account = GoogleSignInAccount(
      data.getStringExtra("idToken"),
      data.getStringExtra("id"),
      email,
      data.getStringExtra("displayName"),
      data.getStringExtra("photoUrl")?.let(Uri::parse)
    )
    return Task(account, null)
  }
}

class GoogleSignInClient(private val options: GoogleSignInOptions) {
  val signInIntent: Intent
    get() = AccountManager.newChooseAccountIntent(null, null, arrayOf("com.google"), null, null, null, null)
      .putExtra("serverClientId", options.serverClientId)
}

class GoogleSignInAccount(
  val idToken: String?,
  val id: String?,
  val email: String?,
  val displayName: String?,
  val photoUrl: Uri?
)

class GoogleSignInOptions private constructor(val serverClientId: String?) {
  class Builder(options: GoogleSignInOptions) {
    private var serverClientId = options.serverClientId

    // The chooser's answer always names the account's email.
    fun requestEmail(): Builder = this

    fun requestIdToken(serverClientId: String): Builder = apply { this.serverClientId = serverClientId }

    fun build(): GoogleSignInOptions = GoogleSignInOptions(serverClientId)
  }

  companion object {
    @JvmField
    val DEFAULT_SIGN_IN: GoogleSignInOptions = GoogleSignInOptions(null)
  }
}
